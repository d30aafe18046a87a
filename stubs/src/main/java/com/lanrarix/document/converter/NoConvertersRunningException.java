/* Stand-in for the document engine (see README, stubs/). */
package com.lanrarix.document.converter;

public class NoConvertersRunningException extends Exception {

    public NoConvertersRunningException(String message) {
        super(message);
    }
}
