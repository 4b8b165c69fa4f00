/*
 * Hashes a string with SHA-1 and returns the 20-byte digest as 40 lowercase hex characters.
 */
package com.renralia.companion.common;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Sha1Hasher {

    private static String toHex(byte[] bytes) {
        StringBuilder buffer = new StringBuilder();
        int i = 0;
        while (i < bytes.length) {
            // The byte widens to a sign-extended int, so the mask keeps just the high nibble; e.g.
            // 0xAF gives 0xA here, then 0xF below, printing af.
            int halfbyte = (bytes[i] >>> 4) & 0x0F;
            int two_halfs = 0;
            do {
                if ((halfbyte >= 0) && (halfbyte <= 9)) {
                    buffer.append((char) ('0' + halfbyte));
                } else {
                    buffer.append((char) ('a' + (halfbyte - 10)));
                }
                halfbyte = bytes[i] & 0x0F;
                ++two_halfs;
            }
            while (two_halfs < 2);
            ++i;
        }

        return buffer.toString();
    }

    public static String sha1(String text) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        MessageDigest md;
        md = MessageDigest.getInstance("SHA-1");
        byte[] sha1hash = null;
        // ISO-8859-1 yields one byte per character, so text.length() equals the byte count; null
        // text throws.
        md.update(text.getBytes("iso-8859-1"), 0, text.length());
        sha1hash = md.digest();

        return toHex(sha1hash);
    }
}
