/* Stand-in for the document engine (see README, stubs/). */
package com.lanrarix.template;

public class TemplateAlreadyExistsException extends TemplateStoreException {

    public TemplateAlreadyExistsException(String message) {
        super(message);
    }

    public TemplateAlreadyExistsException(String message, Throwable cause) {
        super(message, cause);
    }
}
