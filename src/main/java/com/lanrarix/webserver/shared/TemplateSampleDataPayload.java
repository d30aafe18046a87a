package com.lanrarix.webserver.shared;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * A convenience structure for combining several returns into one from template sample data creation which includes:
 * <ul>
 * <li>Ensuring that the template contains some data fields
 * <li>Detecting and returning the data format
 * <li>Creating the data
 * <li>Validating the template
 * </ul>
 * 
 */
public class TemplateSampleDataPayload implements IsSerializable
{
    /**
     * Public fields are read directly. The serialisation constructor leaves both flags false and
     * all three strings null.
     */
    public boolean valid;
    public String invalidMessage;
    public String data;
    public boolean templateHasErrors;
    public String templateFirstError;

    public TemplateSampleDataPayload()
    {
        // serialisation constructor
    }

    /**
     * The three values are stored as given. Nothing checks that they agree, such as data being
     * present only when valid is true.
     */
    public TemplateSampleDataPayload(boolean valid, String invalidMessage, String data)
    {
        this(valid, invalidMessage, data, false, null);
    }

    /**
     * Arguments follow field order. Two booleans and three strings sit side by side, so swapped
     * arguments still compile.
     */
    public TemplateSampleDataPayload(boolean valid, String invalidMessage, String data, boolean templateHasErrors,
            String templateFirstError)
    {
        this.valid = valid;
        this.invalidMessage = invalidMessage;
        this.data = data;
        this.templateHasErrors = templateHasErrors;
        this.templateFirstError = templateFirstError;
    }
}
