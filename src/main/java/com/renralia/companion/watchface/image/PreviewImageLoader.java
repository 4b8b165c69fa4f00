/*
 * load runs on the main thread and uses the view's tag to remember which key the row wants last.
 * The worker thread only fetches and caches, and the bitmap is handed back through mainHandler.
 */
package com.renralia.companion.watchface.image;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.renralia.android.wearable.DataItemAsset;
import com.renralia.companion.R;
import com.renralia.companion.view.WatchFacePreviewImageView;
import com.renralia.companion.watchface.cache.PreviewCache;

/**
 * Shows watch-face previews in recycled grid rows: a cached bitmap at once, else the placeholder
 * while the fetcher gets it off the main thread. A row that shows another key by then is left alone.
 */
public class PreviewImageLoader {
    private final PreviewCache cache;
    private final PreviewFetcher fetcher;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public PreviewImageLoader(PreviewCache cache, PreviewFetcher fetcher) {
        this.cache = cache;
        this.fetcher = fetcher;
    }

    /**
     * With useCache, a fetched bitmap is kept in the cache under the key.
     */
    public void load(final WatchFacePreviewImageView view, final String key, final DataItemAsset asset,
                     final boolean useCache) {
        // The tag is set before anything else, so a fetch still running for this row's previous
        // key finds a different tag and is dropped.
        view.setTag(key);
        Bitmap cached = useCache ? cache.get(key) : null;
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }
        view.setImageResource(R.drawable.ic_picture_placeholder);
        // Without an asset the placeholder stays.
        if (asset == null) {
            return;
        }
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = fetcher.fetch(asset);
                if (bitmap == null) {
                    // A failed fetch leaves the placeholder and caches nothing.
                    return;
                }
                if (useCache) {
                    // The bitmap is cached even if the row has moved on, so the next bind of this
                    // key shows it at once.
                    cache.put(key, bitmap);
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Views are touched only here, on the main thread, and a row rebound to
                        // another key in the meantime keeps its current image.
                        if (key.equals(view.getTag())) {
                            view.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }
}
