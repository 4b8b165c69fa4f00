/*
 * Reads a whole file into a byte array and writes a byte array to a file, printing I/O errors
 * instead of throwing them.
 */
package com.renralia.speech.util;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils {

    /**
     * 读取指定文件中的内容
     *
     * @param path 文件路径
     * @return 文件中读取的字节数组
     */
    public static byte[] readFileBytes(String path){
        File file = new File(path);
        FileInputStream fis = null;	// NOSONAR
        // Stays null when the file does not exist, so callers must check for null.
        byte[] content = null;
        if (file.exists()){
            content = new byte[(int)file.length()];
            try {
                fis = new FileInputStream(file);
                // A single read call fills the array sized from file.length(). Only a -1 return
                // turns the result into null.
                int readCount = fis.read(content);
                if (readCount == -1){
                    if (SpeechConfig.DEBUG){
                        Log.d("FileUtils","EOF reached while trying to read the whole file");
                    }
                    content = null;
                }
            } catch (Exception e) {	// NOSONAR
                e.printStackTrace();
            } finally {
                if (fis != null){
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return content;
    }

    public static void writeFileBytes(byte[] bytes,String path) {
        FileOutputStream fos = null;
        try {
            // Creates or truncates the file at path. FileNotFoundException and IOException are
            // printed, never thrown, so the caller cannot tell whether the write succeeded.
            fos = new FileOutputStream(new File(path));
            fos.write(bytes);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fos != null){
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
