/*
 * Tells whether external storage is mounted for writing; a read-only mount reports a different
 * state and so gives false.
 */
package com.renralia.companion.appstore.util;

import android.os.Environment;

/**
 * Description: 外部存储状态
 */
public class SdcardUtils {
    /**
     * True when the external storage is mounted for reading and writing.
     */
    public static boolean isSdcardMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
