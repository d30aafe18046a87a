/* Stand-in for the document engine (see README, stubs/): what the web server tells the engine. */
package com.lanrarix.web.service.common;

public class WebServerContext {
    private static String[] templateSourcePaths;
    private static String markupPrefix;
    private static String markupSuffix;
    private static boolean allowPadded;
    private static String accessKey;

    public static synchronized void setLocalServerContext(String templateSources, String templateStoreLocation,
            String prefix, String suffix, boolean local, boolean mailEnabled, boolean allowPaddedFields,
            String key) {
        templateSourcePaths = templateSources == null ? new String[0] : templateSources.split(";");
        markupPrefix = prefix;
        markupSuffix = suffix;
        allowPadded = allowPaddedFields;
        accessKey = key;
    }

    /** Drops the context, as the engine's release does. */
    public static synchronized void clear() {
        templateSourcePaths = null;
        markupPrefix = null;
        markupSuffix = null;
        accessKey = null;
    }

    /** The template source folders, null before the context is set. */
    public static synchronized String[] getTemplateSourcePaths() {
        return templateSourcePaths;
    }

    public static synchronized void updateAccessKey(String key) {
        accessKey = key;
    }

    public static synchronized String getAccessKey() {
        return accessKey;
    }

    /** The field markup prefix, "<<" when the setting is blank. */
    public static synchronized String getMarkupPrefix() {
        return markupPrefix == null || markupPrefix.trim().isEmpty() ? "<<" : markupPrefix.trim();
    }

    /** The field markup suffix, ">>" when the setting is blank. */
    public static synchronized String getMarkupSuffix() {
        return markupSuffix == null || markupSuffix.trim().isEmpty() ? ">>" : markupSuffix.trim();
    }

    public static synchronized boolean isAllowPadded() {
        return allowPadded;
    }
}
