package com.lanrarix.webserver.shared.config;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * A single field of configuration. Each configuration field is only used for one thing. For example there is the field
 * for the access key, and this holds the access key. There is the next field which is the license key which holds the
 * license key. This pattern means that each field can independently validate itself as required.
 * 
 */
public interface FieldValidator extends IsSerializable
{
    /**
     * This method should throw an {@link InvalidFieldException} if there is something wrong with the field.
     * 
     * @throws InvalidFieldException if the field cannot validate.
     */
    public void validate() throws InvalidFieldException;
}
