/*
 * Checks arguments and fails fast on null.
 */
package com.renralia.watch.common;

/**
 * Argument checks.
 */
public class Checks {

    /**
     * Returns the value; throws NullPointerException with the message when it is null.
     */
    public static <T> T checkNotNull(T value, String message) {
        if (value == null) {
            // The message is the exception's message, so it names the missing argument.
            throw new NullPointerException(message);
        }
        return value;
    }
}
