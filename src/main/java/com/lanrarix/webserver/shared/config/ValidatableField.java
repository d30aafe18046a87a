/*
 * Contract for a named, GWT-serializable field that validates itself and signals failure with
 * InvalidFieldException.
 */
package com.lanrarix.webserver.shared.config;

import com.google.gwt.user.client.rpc.IsSerializable;

public interface ValidatableField  extends IsSerializable {

    public abstract void validate() throws InvalidFieldException;
    public String getName();
}
