/*
 * Writes a string to a file under the external storage root, replacing any earlier contents, and
 * prints rather than rethrows any failure.
 */
package com.renralia.watch.apps.speech.answer;

import android.os.Environment;

import java.io.FileOutputStream;

public class FileLogger {

    /**
     * Computed once at class load; the trailing slash lets a bare filename be appended.
     */
    private static String storageDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
    private static boolean enabled = true;

    public static void writeFile(String filename, String content) {
        if (enabled) {
            try {
                String filePath = storageDir + filename;
                FileOutputStream fs = new FileOutputStream(filePath);
                fs.write(content.getBytes());
                fs.flush();
                fs.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
