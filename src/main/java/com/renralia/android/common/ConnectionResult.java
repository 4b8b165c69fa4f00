/*
 * An immutable value that pairs an error code with an optional pending intent. Both are set once
 * in the constructor and only read after that. toString prints both for logging, and a null
 * resolution prints as null.
 */
package com.renralia.android.common;

import android.app.PendingIntent;

/**
 * Outcome of connecting an API client: an error code (0 when connected) and an optional
 * resolution intent.
 */
public class ConnectionResult {

    private final int errorCode;
    private final PendingIntent resolution;

    public ConnectionResult(int errorCode, PendingIntent resolution) {
        this.errorCode = errorCode;
        this.resolution = resolution;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public PendingIntent getResolution() {
        return resolution;
    }

    @Override
    public String toString() {
        return "ConnectionResult{errorCode=" + errorCode + ", resolution=" + resolution + "}";
    }
}
