/*
 * Two helpers for the data layer. toAsset wraps BitmapUtils' PNG bytes in an asset. saveToFile
 * fetches an asset's stream with a blocking await and copies it into a file, leaving either the
 * whole file or none.
 */
package com.renralia.wear.util;

import android.graphics.Bitmap;
import android.util.Log;

import com.renralia.android.common.api.HllApiClient;
import com.renralia.android.wearable.Asset;
import com.renralia.android.wearable.DataApi;
import com.renralia.android.wearable.Wearable;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Data layer assets to and from bitmaps and files.
 */
public class AssetUtils {
    private static final String TAG = "AssetUtils";

    /**
     * The bitmap as a PNG asset; null for a null bitmap.
     */
    public static Asset toAsset(Bitmap bitmap) {
        byte[] bytes = BitmapUtils.toBytes(bitmap);
        return bytes == null ? null : Asset.createFromBytes(bytes);
    }

    /**
     * Fetches the asset's content from the data layer and writes it to the file. It blocks, so it
     * runs off the main thread. On failure it is logged and no partial file is left.
     */
    public static void saveToFile(HllApiClient client, Asset asset, File file) {
        DataApi.GetFdForAssetResult result = Wearable.DataApi.getFdForAsset(client, asset).await();
        InputStream in = result.getInputStream();
        // A null stream means the asset could not be opened; the result is released so its
        // resources are freed before returning.
        if (in == null) {
            Log.w(TAG, "asset could not be opened: " + asset);
            result.release();
            return;
        }
        File dir = file.getParentFile();
        // Missing parent folders are created first; if that fails, opening the output throws an
        // IOException, which the catch below handles.
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        OutputStream out = null;
        boolean saved = false;
        try {
            out = new FileOutputStream(file);
            StreamUtils.copy(in, out);
            saved = true;
        } catch (IOException e) {
            Log.e(TAG, "failed to save asset to " + file, e);
        } finally {
            closeQuietly(in);
            closeQuietly(out);
            // Both streams are closed before the delete, so the partial file is no longer open
            // when it is removed; saved becomes true only after the whole copy has finished.
            if (!saved) {
                file.delete();
            }
        }
    }

    /**
     * Close errors are swallowed because by this point the copy's outcome has already been
     * decided.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            // nothing more to do
        }
    }
}
