/*
 * The level checks all answer the same DEBUG flag. The one-letter methods and errorWithCause only
 * forward to debug, info and error, and a null throwable is passed through to Log.
 */
package com.renralia.log;

import android.util.Log;

/**
 * The app's static logger over logcat. Debug and verbose lines are written only while DEBUG is
 * set; info, warnings and errors always.
 */
public class Logger {
    /**
     * DEBUG is public and mutable, so setting it to false at run time silences log and debug from
     * then on.
     */
    public static boolean DEBUG = true;

    public static boolean isDebug() {
        return DEBUG;
    }

    public static boolean isDebugEnabled() {
        return DEBUG;
    }

    public static boolean isEnabled() {
        return DEBUG;
    }

    public static boolean isLoggable() {
        return DEBUG;
    }

    public static void log(String tag, String msg) {
        log(tag, msg, null);
    }

    /**
     * This writes at verbose level and is gated by DEBUG like debug.
     */
    public static void log(String tag, String msg, Throwable tr) {
        if (DEBUG) {
            Log.v(tag, msg, tr);
        }
    }

    public static void debug(String tag, String msg) {
        debug(tag, msg, null);
    }

    public static void debug(String tag, String msg, Throwable tr) {
        if (DEBUG) {
            Log.d(tag, msg, tr);
        }
    }

    public static void info(String tag, String msg) {
        info(tag, msg, null);
    }

    public static void info(String tag, String msg, Throwable tr) {
        Log.i(tag, msg, tr);
    }

    public static void warn(String tag, String msg) {
        warn(tag, msg, null);
    }

    public static void warn(String tag, String msg, Throwable tr) {
        Log.w(tag, msg, tr);
    }

    public static void error(String tag, String msg) {
        error(tag, msg, null);
    }

    public static void error(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }

    public static void errorWithCause(String tag, String msg, Throwable cause) {
        error(tag, msg, cause);
    }

    /**
     * d, i and e are short forms that take no throwable.
     */
    public static void d(String tag, String msg) {
        debug(tag, msg);
    }

    public static void i(String tag, String msg) {
        info(tag, msg);
    }

    public static void e(String tag, String msg) {
        error(tag, msg);
    }
}
