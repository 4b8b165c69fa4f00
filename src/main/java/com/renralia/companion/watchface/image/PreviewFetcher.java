/*
 * fetch waits on the data layer's pending result for the asset's descriptor, then decodes its
 * stream. The client given to the constructor is used for every call.
 */
package com.renralia.companion.watchface.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.renralia.android.common.api.HllApiClient;
import com.renralia.android.wearable.DataApi;
import com.renralia.android.wearable.DataItemAsset;
import com.renralia.android.wearable.Wearable;

import java.io.IOException;
import java.io.InputStream;

/**
 * Gets a watch face's preview from the data layer. It blocks, so it runs off the main thread.
 */
public class PreviewFetcher {
    private static final String TAG = "PreviewFetcher";
    private final HllApiClient client;

    public PreviewFetcher(HllApiClient client) {
        this.client = client;
    }

    /**
     * The asset's bitmap; null when it can't be opened or decoded.
     */
    public Bitmap fetch(DataItemAsset asset) {
        // await blocks the calling thread until the data layer answers.
        DataApi.GetFdForAssetResult result = Wearable.DataApi.getFdForAsset(client, asset).await();
        InputStream in = result.getInputStream();
        if (in == null) {
            Log.w(TAG, "preview could not be opened: " + asset.getId());
            result.release();
            return null;
        }
        try {
            // decodeStream gives null for data it can't decode, which the caller treats like a
            // missing preview.
            return BitmapFactory.decodeStream(in);
        } finally {
            // The stream is closed even when decoding throws, and a failed close changes nothing
            // about the result.
            try {
                in.close();
            } catch (IOException e) {
                // nothing more to do
            }
        }
    }
}
