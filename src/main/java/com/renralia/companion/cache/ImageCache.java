/*
 * Looks up entries in the Volley cache through the application's request queue, keyed by URL, and
 * decodes them into bitmaps.
 */
package com.renralia.companion.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.android.volley.Cache;
import com.renralia.companion.CompanionApplication;

/**
 * Images that the app's Volley queue has fetched, read back from its disk cache by URL.
 */
public class ImageCache {

    public static boolean isCached(String url, Context context) {
        return entry(url) != null;
    }

    /**
     * The cached image, or null when the URL has no entry or its bytes are no image.
     */
    public static Bitmap getBitmap(String url, Context context) {
        Cache.Entry entry = entry(url);
        // Decodes the whole cached byte array; BitmapFactory gives null when the bytes are not an
        // image. The URL must match the cache key exactly as stored.
        return entry == null ? null : BitmapFactory.decodeByteArray(entry.data, 0, entry.data.length);
    }

    private static Cache.Entry entry(String url) {
        CompanionApplication app = CompanionApplication.getInstance();
        // Gives null instead of failing when the application instance or its request queue is not
        // set yet.
        return app == null || app.requestQueue == null ? null : app.requestQueue.getCache().get(url);
    }
}
