/* Stand-in for the document engine (see README, stubs/): starts and stops the engine. */
package com.lanrarix;

import com.lanrarix.template.store.CachingTemplateStore;
import com.lanrarix.template.store.FileTemplateStore;
import com.lanrarix.template.store.TemplateStoreFactory;
import com.lanrarix.util.DMProperties;
import com.lanrarix.web.service.common.WebServerContext;

import java.io.File;

public class SystemManager {
    private static boolean initialized;

    /**
     * Starts the engine from the system properties: the template store in
     * lanrarix.template.store.location, the office program under lanrarix.openoffice.location.
     */
    public static synchronized void initialise() {
        DMProperties.initialise();
        String storeLocation = DMProperties.get("lanrarix.template.store.location", null);
        if (storeLocation == null) {
            throw new IllegalStateException("lanrarix.template.store.location is not set");
        }
        TemplateStoreFactory.setStore(new CachingTemplateStore(new FileTemplateStore(new File(storeLocation)),
                DMProperties.getInt("lanrarix.store.cache.maxTemplateSize", 5 * 1024 * 1024),
                DMProperties.getInt("lanrarix.store.cache.maxSize", 50 * 1024 * 1024)));
        initialized = true;
    }

    /** Stops the engine and drops its state. */
    public static synchronized void release() {
        initialized = false;
        TemplateStoreFactory.setStore(null);
        WebServerContext.clear();
        DMProperties.release();
    }

    public static synchronized boolean isInitialized() {
        return initialized;
    }
}
