/* Stand-in for the document engine (see README, stubs/). */
package com.lanrarix.util;

import java.util.Base64;

public class Base64Helper {

    public static String toBase64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    public static byte[] toBytes(String base64) {
        return Base64.getDecoder().decode(base64);
    }
}
