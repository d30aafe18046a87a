package com.lanrarix.webserver.shared;

/**
 * String helpers shared by the console client and the server, so GWT-compatible.
 */
public class StringUtilities {

    /**
     * Null or "" is empty. Whitespace-only text is not.
     */
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
