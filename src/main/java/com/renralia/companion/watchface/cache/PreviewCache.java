/*
 * getInstance creates the single cache on first use under the class lock, so two threads can't
 * make two caches. sizeOf counts bitmap bytes, so a 256 MB heap gives a 32 MB limit before the
 * least recently used entries are dropped.
 */
package com.renralia.companion.watchface.cache;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Watch-face previews by key, kept in memory for the whole app, at most an eighth of the heap.
 */
public class PreviewCache extends LruCache<String, Bitmap> {
    private static PreviewCache instance;

    private PreviewCache(int maxBytes) {
        super(maxBytes);
    }

    public static synchronized PreviewCache getInstance() {
        if (instance == null) {
            instance = new PreviewCache((int) (Runtime.getRuntime().maxMemory() / 8));
        }
        return instance;
    }

    @Override
    protected int sizeOf(String key, Bitmap bitmap) {
        return bitmap.getByteCount();
    }
}
