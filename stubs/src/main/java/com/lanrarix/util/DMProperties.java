/* Stand-in for the document engine (see README, stubs/): the engine settings, taken from the system properties. */
package com.lanrarix.util;

import java.util.Properties;

public class DMProperties {
    private static Properties settings = new Properties();

    public static synchronized void initialise() {
        settings = (Properties) System.getProperties().clone();
    }

    public static synchronized void release() {
        settings = new Properties();
    }

    public static synchronized String get(String key, String defaultValue) {
        return settings.getProperty(key, defaultValue);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        String value = get(key, null);
        return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
    }

    public static int getInt(String key, int defaultValue) {
        String value = get(key, null);
        return value == null ? defaultValue : Integer.parseInt(value.trim());
    }
}
