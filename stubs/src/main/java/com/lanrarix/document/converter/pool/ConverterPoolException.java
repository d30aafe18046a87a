/* Stand-in for the document engine (see README, stubs/). */
package com.lanrarix.document.converter.pool;

public class ConverterPoolException extends Exception {

    public ConverterPoolException(String message) {
        super(message);
    }
}
