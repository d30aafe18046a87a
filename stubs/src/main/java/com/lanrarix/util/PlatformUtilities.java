/* Stand-in for the document engine (see README, stubs/). */
package com.lanrarix.util;

public class PlatformUtilities {

    public static boolean isWindows() {
        return System.getProperty("os.name", "").startsWith("Windows");
    }
}
