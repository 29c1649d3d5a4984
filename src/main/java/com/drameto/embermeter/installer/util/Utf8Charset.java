package com.drameto.embermeter.installer.util;

import java.nio.charset.Charset;

/**
 * A simple class to properly encode/decode UTF-8 (byte array <-> String conversion)
 * <ul>
 * <li>Protect against Android platform differences that might default to other encodings
 * </ul>
 */
public class Utf8Charset {
    /**
     * Looked up once; every Java platform must support UTF-8, so this lookup cannot fail.
     */
    private static final Charset UTF8_CHARSET = Charset.forName("UTF-8");

    /**
     * Malformed bytes decode to the replacement character instead of throwing.
     */
    static String decodeUTF8(byte[] bytes) {
        return new String(bytes, UTF8_CHARSET);
    }

    static byte[] encodeUTF8(String string) {
        return string.getBytes(UTF8_CHARSET);
    }
}
