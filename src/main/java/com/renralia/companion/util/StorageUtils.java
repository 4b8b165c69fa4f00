/*
 * Converts FileUtils' free-space figure to whole megabytes.
 */
package com.renralia.companion.util;

import com.renralia.companion.appstore.util.FileUtils;

/**
 * Space on the phone's external storage.
 */
public class StorageUtils {

    /**
     * Free space on external storage, in MB.
     */
    public static long getAvailableSpace() {
        // Integer division truncates, so 1,572,864 gives 1, and anything under 1,048,576 gives 0.
        return FileUtils.getSdcardFreeSpace() / (1024 * 1024);
    }
}
