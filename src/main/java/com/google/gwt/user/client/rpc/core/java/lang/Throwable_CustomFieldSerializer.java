package com.google.gwt.user.client.rpc.core.java.lang;

import com.google.gwt.user.client.rpc.CustomFieldSerializer;
import com.google.gwt.user.client.rpc.SerializationException;
import com.google.gwt.user.client.rpc.SerializationStreamReader;
import com.google.gwt.user.client.rpc.SerializationStreamWriter;

/**
 * Custom field serializer for java.lang.Throwable.
 * Only the message is transferred.
 */
@SuppressWarnings("serial")
public class Throwable_CustomFieldSerializer extends
		CustomFieldSerializer<Throwable> {
	  /**
	   * Reads the single string that serialize writes. Keep both sides in the same order. The
	   * result is always a plain Throwable with only the message, not the original subclass.
	   */
	  public static Throwable instantiate(SerializationStreamReader streamReader) throws SerializationException {
		  return new Throwable(streamReader.readString());

	  }


    @Override
    public boolean hasCustomInstantiateInstance() {
      // Tells GWT that this serializer creates the instances itself.
      return true;
    }

    @Override
    public Throwable instantiateInstance(SerializationStreamReader streamReader)
        throws SerializationException {
      return instantiate(streamReader);
    }

    /**
     * Nothing to read here; the message is already consumed by {@link #instantiate}.
     */
    public static void deserialize(SerializationStreamReader streamReader,
                                   Throwable instance) throws SerializationException {

    }

    /**
     * Writes only the message of the Throwable; stack trace and cause are not serialized.
     */
    public static void serialize(SerializationStreamWriter streamWriter,
                                 Throwable instance) throws SerializationException {
        String s = instance.getMessage();

        // This must stay the only write. instantiate reads exactly one string, and deserialize
        // reads nothing.
        streamWriter.writeString(s);
    }

  @Override
  public void deserializeInstance(SerializationStreamReader streamReader, Throwable instance)
      throws SerializationException {
    deserialize(streamReader, instance);
  }

  @Override
  public void serializeInstance(SerializationStreamWriter streamWriter, Throwable instance)
      throws SerializationException {
    serialize(streamWriter, instance);
  }

}
