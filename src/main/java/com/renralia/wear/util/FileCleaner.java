/*
 * A single pass in which the filter runs inside listFiles, and a failed delete is logged but not
 * counted.
 */
package com.renralia.wear.util;

import android.util.Log;

import java.io.File;
import java.io.FileFilter;

/**
 * Deletes old files from a folder.
 */
public class FileCleaner {

    /**
     * Deletes the files directly in the folder that were last modified more than maxAgeMillis ago
     * and that the filter accepts (all files for a null filter). Sub-folders are left alone.
     * Returns the number deleted.
     */
    public static int cleanOldFiles(File dir, long maxAgeMillis, FileFilter filter) {
        File[] files = dir.listFiles(filter);
        // listFiles gives null when the folder is missing, is not a folder or cannot be read,
        // which counts as nothing deleted.
        if (files == null) {
            return 0;
        }
        // Only strictly older files go: with now at 1,000,000 and maxAgeMillis at 600,000 the
        // cutoff is 400,000, so a file modified at 399,999 is deleted and one at 400,000 stays.
        long oldest = System.currentTimeMillis() - maxAgeMillis;
        int deleted = 0;
        for (File file : files) {
            if (file.isFile() && file.lastModified() < oldest) {
                if (file.delete()) {
                    deleted++;
                } else {
                    Log.w("FileCleaner", "Failed to delete " + file.getAbsolutePath());
                }
            }
        }
        return deleted;
    }
}
