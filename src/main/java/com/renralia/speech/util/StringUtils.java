/*
 * Small string helpers: blank tests that count null and whitespace-only text as blank,
 * null-to-empty conversion, and random UUID text.
 */
package com.renralia.speech.util;

import java.util.UUID;

public class StringUtils {

    public static boolean isBlank(String value) {
        return value == null || value.trim().equals("");
    }

    public static boolean isNotBlank(String value) {
        return !isBlank(value);
    }

    public static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    public static String randomUuid() {
        return UUID.randomUUID().toString();
    }

}
