/*
 * Manages recordings kept in a fixed folder on external storage. It keeps a duration string per
 * recording in the "time" preferences, lists ".amr" recordings by base name, deletes and sizes
 * files, and copies a wearable Asset's stream into the folder. getRecordDir resolves the folder,
 * creating it if needed, or yields null when storage is not mounted. downloadAsset and getFileSize
 * build their paths under that folder and refuse any name whose canonical path leaves it, as
 * checked by isInsideDir.
 */
package com.renralia.companion.record;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.renralia.android.common.api.HllApiClient;
import com.renralia.android.wearable.Asset;
import com.renralia.android.wearable.DataApi;
import com.renralia.android.wearable.Wearable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class RecordFileUtil {
    private static final Handler mainHandler = new Handler();

    /**
     * Returns "00:00:00" when no time has been saved under this name.
     */
    public static String getSavedTime(Context context, String soundName) {
        SharedPreferences sp = context.getSharedPreferences("time", 0);
        return sp.getString(soundName, "00:00:00");
    }

    public static void saveTime(Context context, String soundName, String soundTime) {
        SharedPreferences sp = context.getSharedPreferences("time", 0);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(soundName, soundTime);
        // commit writes synchronously, so the value is on disk by the time the method returns.
        editor.commit();
    }

    public static void deleteFile(String path) {
        if (!TextUtils.isEmpty(path)) {
            File file = new File(path);
            // Only regular files are removed; directories, missing paths and empty strings are
            // ignored, and a failed delete goes unreported.
            if (file.isFile() && file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * An empty argument gives null, but a folder that can't be listed (missing, or not a
     * directory) gives an empty list. A name matches if it contains ".amr" anywhere and is cut at
     * its first dot, so "rec.01.amr" yields "rec" and "a.amr.bak" also matches.
     */
    public static ArrayList<String> listRecordNames(String recordDir) {
        if (TextUtils.isEmpty(recordDir)) {
            return null;
        }
        File dir = new File(recordDir);
        File[] files = dir.listFiles();
        ArrayList<String> names = new ArrayList<>();
        if (files == null) {
            return names;
        }
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            String path = file.getName();
            if (path.contains(".amr")) {
                names.add(path.substring(0, path.indexOf(".")));
            }
        }
        return names;
    }

    public static void downloadAsset(HllApiClient client, Asset asset, String name, SyncListener listener) {
        if (asset == null) {
            throw new IllegalArgumentException("Asset must be non-null");
        }
        // await blocks the calling thread until the descriptor result arrives.
        DataApi.GetFdForAssetResult result = Wearable.DataApi.getFdForAsset(client, asset).await();
        InputStream assetInputStream = result.getInputStream();
        if (assetInputStream == null) {
            Log.w("kmw", "Requested an unknown Asset.");
            return;
        }
        try {
            String recordDir = getRecordDir();
            File file = new File(recordDir, name);
            // A name such as "../x" resolves outside the record folder and is refused; the finally
            // block still notifies the listener.
            if (!isInsideDir(recordDir, file)) {
                Log.w("kmw", "Asset name outside record dir: " + name);
                return;
            }
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                while (true) {
                    int available = assetInputStream.read(buffer, 0, buffer.length);
                    if (available != -1) {
                        fileOutputStream.write(buffer, 0, available);
                    } else {
                        break;
                    }
                }
            } finally {
                fileOutputStream.close();
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        } finally {
            // The listener is told after every attempt that obtained a stream, including refused
            // names and write failures, but not when the stream was null.
            try {
                assetInputStream.close();
                if (listener != null) {
                    listener.onSyncFinishOne();
                }
            } catch (Exception e3) {
                e3.printStackTrace();
            }
        }
    }

    /**
     * Returns null when storage is not mounted; a failed mkdirs is not detected, and the path is
     * returned anyway.
     */
    public static String getRecordDir() {
        String path = null;
        if (isStorageMounted()) {
            File dir = new File(Environment.getExternalStorageDirectory(), "com.renralia.fitwear.recorder");
            if (!dir.exists()) {
                try {
                    dir.mkdirs();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            path = dir.getAbsolutePath();
            return path;
        }
        return path;
    }

    public static boolean isStorageMounted() {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            return true;
        }
        return false;
    }

    /**
     * Returns 0 for a name outside the folder, a missing file or a directory; otherwise the byte
     * length.
     */
    public static long getFileSize(Context context, String fileName) {
        String recordDir = getRecordDir();
        File recordFile = new File(recordDir, fileName);
        if (!isInsideDir(recordDir, recordFile)) {
            return 0L;
        }
        if (!recordFile.exists() || !recordFile.isFile()) {
            return 0L;
        }
        return recordFile.length();
    }

    /**
     * Compares canonical paths, so "..", "." and symlinks are resolved first. Appending the
     * separator stops a sibling such as "/x/rec2" from passing as inside "/x/rec". Any IOException
     * counts as outside.
     */
    private static boolean isInsideDir(String dir, File file) {
        try {
            String base = new File(dir == null ? "" : dir).getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }
}
