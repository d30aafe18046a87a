/*
 * FieldValidator, serializable over GWT RPC, whose validate writes one line to standard output and
 * throws nothing.
 */
package com.lanrarix.webserver.shared.config;

import com.google.gwt.user.client.rpc.IsSerializable;

@SuppressWarnings("serial")
public class StringFieldValidator implements FieldValidator, IsSerializable {
    @Override
    public void validate() throws InvalidFieldException {
        System.out.println("hello");
    }
}
