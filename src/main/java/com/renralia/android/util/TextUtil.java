/*
 * Returns whatever TextConverter.convert produces for the given word.
 */
package com.renralia.android.util;

public class TextUtil {
    public static String transform(final String word) {
        return TextConverter.convert(word);
    }
}
