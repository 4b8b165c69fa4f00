/*
 * String helpers: blank checks that treat null and whitespace-only text as blank, and random UUID
 * text.
 */
package com.renralia.companion.common;

import java.util.UUID;

public class StringUtils {

    public static boolean isBlank(String s) {
        return s == null || s.trim().equals("");
    }

    public static boolean isNotBlank(String s) {
        return !isBlank(s);
    }

    public static String randomUuid() {
        return UUID.randomUUID().toString();
    }

}
