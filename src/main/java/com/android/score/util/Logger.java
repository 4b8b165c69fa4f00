/*
 * Writes debug messages to the Android log under one fixed tag, with no level switch or filtering.
 */
package com.android.score.util;

import android.util.Log;

/**
 * Debug log of the report database.
 */
public class Logger {
    private static final String TAG = "Score";

    public static void logDebug(String msg) {
        Log.d(TAG, msg);
    }
}
