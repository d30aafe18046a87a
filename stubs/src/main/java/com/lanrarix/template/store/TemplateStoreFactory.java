/* Stand-in for the document engine (see README, stubs/): the running engine's one template store. */
package com.lanrarix.template.store;

public class TemplateStoreFactory {
    private static TemplateStore store;

    public static synchronized TemplateStore getStore() {
        if (store == null) {
            throw new IllegalStateException("The engine is not running");
        }
        return store;
    }

    public static synchronized void setStore(TemplateStore running) {
        store = running;
    }
}
