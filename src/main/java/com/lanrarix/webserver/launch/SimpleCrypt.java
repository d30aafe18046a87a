package com.lanrarix.webserver.launch;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Keeps the secrets of the stored settings out of plain sight: the text's UTF-8 bytes are mixed
 * with a fixed key and kept as Base64. "" stays "", since absent settings default to "".
 */
public class SimpleCrypt {
    private static final byte[] KEY = "webserver.preferences".getBytes(StandardCharsets.UTF_8);

    public static String encrypt(String clear) {
        if (clear == null || clear.isEmpty()) {
            return "";
        }
        return Base64.getEncoder().encodeToString(mix(clear.getBytes(StandardCharsets.UTF_8)));
    }

    public static String decrypt(String encrypted) {
        if (encrypted == null || encrypted.isEmpty()) {
            return "";
        }
        return new String(mix(Base64.getDecoder().decode(encrypted.trim())), StandardCharsets.UTF_8);
    }

    private static byte[] mix(byte[] data) {
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            out[i] = (byte) (data[i] ^ KEY[i % KEY.length]);
        }
        return out;
    }
}
