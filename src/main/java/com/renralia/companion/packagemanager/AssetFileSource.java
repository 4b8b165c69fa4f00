/*
 * Exposes a file from an app's assets as a readable file descriptor: the asset is opened through
 * the given Resources and copied into a pipe by PipeWriter, whose read end is returned.
 */
package com.renralia.companion.packagemanager;

import android.content.res.Resources;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

public class AssetFileSource extends StreamSource {
    private final Resources resources;
    private final String assetPath;

    public AssetFileSource(Resources resources, String assetPath) {
        this.resources = resources;
        this.assetPath = assetPath;
    }

    public ParcelFileDescriptor getDescriptor() throws IOException {
        // Throws IOException if the asset path does not exist; otherwise the copy runs on
        // PipeWriter's thread after this returns.
        PipeWriter pipeWriter = new PipeWriter(openAssetStream());
        return pipeWriter.openReadEnd();
    }

    private InputStream openAssetStream() throws IOException {
        return resources.getAssets().open(assetPath);
    }
}
