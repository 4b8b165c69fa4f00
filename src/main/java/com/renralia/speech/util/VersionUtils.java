/*
 * Each check compares the running SDK level with a constant and is true on the named release and
 * every later one.
 */
package com.renralia.speech.util;

import android.os.Build;

/**
 * Android version checks.
 */
public class VersionUtils {
    public static boolean hasFroyo() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
    }

    public static boolean hasGingerbread() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
    }
}
