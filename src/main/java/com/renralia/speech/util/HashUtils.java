/*
 * Computes the SHA-1 digest of a string and renders it as lowercase hexadecimal text, two
 * characters per byte.
 */
package com.renralia.speech.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtils {

    private static String toHexString(byte[] byteArray) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < byteArray.length; i++) {
            // high nibble first, then low nibble
            for (int j = 4, code = (byteArray[i] >>> j) & 0xF; ; j = 0, code = byteArray[i] & 0xf){
                if (code >= 0 && code <= 9) sb.append((char)('0' + code));
                else sb.append((char)('a' + code - 10));
                if (j == 0) break;
            }
        }
        return sb.toString();
    }

    public static String sha1(String workContent) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
        // ISO-8859-1 encodes one byte per character, so the string's length equals the byte count.
        messageDigest.update(workContent.getBytes("iso-8859-1"), 0, workContent.length());
        byte[] strByte = messageDigest.digest();
        return toHexString(strByte);
    }
}
