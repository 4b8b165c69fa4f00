/*
 * Abstract base for upload channels: keeps the Android context for subclasses and declares how to
 * open a writer and check connectivity.
 */
package com.renralia.log.strategy;

import android.content.Context;

import java.util.Map;

/**
 * 上传通道
 */

public abstract class UploadChannel {

    protected Context context;

    public UploadChannel(Context context) {
        this.context = context;
    }

    public abstract UploadWriter openWriter(Map<String, String> params);

    public abstract boolean isNetworkAvailable();

}
