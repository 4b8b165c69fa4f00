/*
 * Wraps android.util.Log with level flags that are fixed when the class loads.
 */
package com.renralia.speech.util;

import android.util.Log;

public class Logger {
    /**
     * Declaration order gives the severity: compareTo uses the ordinal, so V is lowest and A
     * highest.
     */
    private enum LogLevel {
        V, D, I, W, E, A
    }

    // log level
    private static LogLevel minLevel = LogLevel.D;
    // convenience
    public static boolean verboseEnabled = isLevelEnabled(LogLevel.V);
    /**
     * Computed once from minLevel D, so verboseEnabled is false and every higher level is true.
     */
    public static boolean debugEnabled = isLevelEnabled(LogLevel.D);
    public static boolean infoEnabled = isLevelEnabled(LogLevel.I);
    public static boolean warnEnabled = isLevelEnabled(LogLevel.W);
    public static boolean errorEnabled = isLevelEnabled(LogLevel.E);
    public static boolean assertEnabled = isLevelEnabled(LogLevel.A);

    private static boolean isLevelEnabled(LogLevel queryLevel) {
        return minLevel.compareTo(queryLevel) <= 0;
    }

    public static void init() {
    }

    public static int debug(String tag, String msg) {
        // Returns Log.d's result when enabled and -1 when the level is off.
        return debugEnabled ? Log.d(tag, msg) : -1;
    }

    public static int error(String tag, String msg) {
        return errorEnabled ? Log.e(tag, msg) : -1;
    }
}
