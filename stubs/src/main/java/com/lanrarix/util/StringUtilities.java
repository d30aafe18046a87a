/* Stand-in for the document engine (see README, stubs/). */
package com.lanrarix.util;

public class StringUtilities {

    /** Null or "" is empty. */
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
