/* Stand-in for the document engine (see README, stubs/). */
package com.lanrarix.template;

public class TemplateStoreException extends Exception {

    public TemplateStoreException(String message) {
        super(message);
    }

    public TemplateStoreException(String message, Throwable cause) {
        super(message, cause);
    }
}
