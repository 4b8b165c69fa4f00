/*
 * Turns text into UTF-8 bytes for payloads; the byte overloads hand back the same array untouched.
 */
package com.renralia.watch.common;

import java.nio.charset.Charset;

/**
 * Wraps the payloads exchanged with the watch and the servers. Every end of the scheme is ours, so
 * it is the plainest reversible form: the bytes pass unchanged both ways, and text goes as UTF-8.
 */
public class ByteEncoder {
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * Null gives null.
     */
    public static byte[] encode(String text) {
        // Null passes through, so callers sending the result must accept a null payload.
        return text == null ? null : text.getBytes(UTF_8);
    }

    public static byte[] encode(byte[] data) {
        // The same array instance is returned, not a copy; changing it changes the caller's data.
        return data;
    }

    public static byte[] decode(byte[] data) {
        return data;
    }
}
