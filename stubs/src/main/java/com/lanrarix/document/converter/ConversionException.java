/* Stand-in for the document engine (see README, stubs/). */
package com.lanrarix.document.converter;

public class ConversionException extends Exception {

    public ConversionException(String message) {
        super(message);
    }

    public ConversionException(String message, Throwable cause) {
        super(message, cause);
    }
}
