/*
 * Resolves a cache file path, preferring the app's external cache directory and using the internal
 * cache when external storage is absent and removable.
 */
package com.renralia.speech.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Environment;

import java.io.File;

public class StorageUtil {
    public static String getCacheFilePath(Context c, String relativeFilePath) {
        String cacheDir = null;
        // External cache is used when storage is mounted or when it is not removable. Internal
        // cache is used only when it is both unmounted and removable.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                || !isExternalStorageRemovable()) {
            cacheDir = getExternalCacheDir(c).getPath();
        } else {
            cacheDir = c.getCacheDir().getPath();
        }
        return cacheDir + File.separator + relativeFilePath;
    }

    @TargetApi(9)
    public static boolean isExternalStorageRemovable() {
        if (VersionUtils.hasGingerbread()) {
            return Environment.isExternalStorageRemovable();
        }
        // When VersionUtils.hasGingerbread() is false, the code treats storage as removable.
        return true;
    }

    @TargetApi(8)
    public static File getExternalCacheDir(Context c) {
        if (VersionUtils.hasFroyo()) {
            if (c.getExternalCacheDir() != null) {
                return c.getExternalCacheDir();
            }
        }
        // Otherwise build the external cache path by hand
        final String cacheDir = "/Android/data/" + c.getPackageName() + "/cache/";
        return new File(Environment.getExternalStorageDirectory().getPath() + cacheDir);
    }
}
