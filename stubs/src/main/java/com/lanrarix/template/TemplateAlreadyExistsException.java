/* Stand-in for the document engine (see README, stubs/). */
package com.lanrarix.template;

public class TemplateAlreadyExistsException extends TemplateStoreException {

    public TemplateAlreadyExistsException(String message) {
        super(message);
    }
}
