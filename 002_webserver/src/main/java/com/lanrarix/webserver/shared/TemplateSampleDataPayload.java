package com.lanrarix.webserver.shared;

import com.google.gwt.user.client.rpc.IsSerializable;

public class TemplateSampleDataPayload implements IsSerializable
{
  public boolean valid;
  public String invalidMessage;
  public String data;

  /** for GWT serialization */
  public TemplateSampleDataPayload()
  {
  };

  /**
   * The three values are stored as given. Nothing checks that they agree, such as data being
   * present only when valid is true.
   */
  public TemplateSampleDataPayload(boolean valid, String invalidMessage, String data)
  {
    this.valid = valid;
    this.invalidMessage = invalidMessage;
    this.data = data;
  }
}
