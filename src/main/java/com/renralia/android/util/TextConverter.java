/*
 * Strips every colon and lowercases the rest, so AA:BB:CC:11:22:33 becomes aabbcc112233, and null
 * gives null.
 */
package com.renralia.android.util;

/**
 * Turns a Bluetooth address into the node id that both ends of the link use for that device.
 */
public class TextConverter {
    public static String convert(String address) {
        if (address == null) {
            return null;
        }
        return address.replace(":", "").toLowerCase();
    }
}
