/* Stand-in for the document engine (see README, stubs/). */
package com.lanrarix.template;

public class TemplateNotFoundException extends TemplateStoreException {

    public TemplateNotFoundException(String message) {
        super(message);
    }
}
