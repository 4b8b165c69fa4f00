package com.renralia.speech.util;

import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 * Mirrors an asset directory tree into destDir, rewriting only files whose MD5 differs from the
 * copy on disk.
 */
public class AssetCopier {
    private static final String TAG = AssetCopier.class.getName();

    /**
     * Stops at the first failure and returns false, and files copied before it stay. Recursion
     * keeps destDir fixed and grows path, so asset "a/b/c" lands under destDir.
     */
    public static boolean copyAssets(AssetManager assetManager, String path, String destDir) {
        String separator = System.getProperty("file.separator");
        String destinationPath;
        if (destDir.endsWith(separator)) {
            destinationPath = destDir + path;
        } else {
            destinationPath = destDir + separator + path;
        }
        File dir = new File(destinationPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // A plain file sitting where the directory belongs is replaced by a directory.
        if (dir.isFile()) {
            dir.delete();
            dir.mkdirs();
        }
        String[] fileList;

        try {
            fileList = assetManager.list(path);
        } catch (IOException e) {
            Log.e(TAG, e.toString());
            return false;
        }

        boolean copyResult = true;
        for (String fileName : fileList) {
            String sourcePath = path + File.separatorChar + fileName;
            // Joined with no separator, so destDir must already end with one for files to land
            // inside the directory created above.
            String destPath = destDir + sourcePath;

            String[] assetFileList;
            try {
                assetFileList = assetManager.list(sourcePath);
            } catch (IOException e) {
                Log.e(TAG, e.toString());
                copyResult = false;
                break;
            }
            // An empty listing is treated as a file to copy. Anything else is a subdirectory and
            // is copied recursively.
            if (assetFileList.length == 0) {
                boolean different;
                try {
                    different = isAssetDifferent(assetManager, sourcePath, destPath);
                } catch (IOException e) {
                    Log.e(TAG, "Failed to check the equalness between " + sourcePath + " and " + destPath);
                    copyResult = false;
                    break;
                }
                if (different) {
                    File file = new File(destPath);
                    if (file.exists() && !file.delete()) {
                        Log.e(TAG, "Failed to copy " + sourcePath + " to " + destPath);
                        copyResult = false;
                    } else {
                        // The line-based copy rewrites each line with newLine(). Line endings then
                        // follow the platform separator and the output always ends with one.
                        if (fileName.contains(".txt") || fileName.contains("config")) {
                            copyResult = copyTextFile(assetManager, sourcePath, destPath);
                        } else {
                            copyResult = copyBinaryFile(assetManager, sourcePath, destPath);
                        }
                    }
                }
            } else {
                copyResult = copyAssets(assetManager, sourcePath, destDir);
            }

            if (!copyResult) {
                break;
            }
        }
        return copyResult;
    }

    /**
     * A missing local file counts as different. Otherwise the two MD5 hex strings are compared.
     */
    private static boolean isAssetDifferent(AssetManager assetManager, String sourcePath,
                                            String destPath) throws IOException {
        File localFile = new File(destPath);
        boolean result;
        if (localFile.exists()) {
            String assetChecksum = Md5Checksum.getStreamMd5(assetManager.open(sourcePath));
            String fileChecksum = Md5Checksum.getFileMd5(localFile);
            result = !assetChecksum.equals(fileChecksum);
        } else {
            result = true;
        }
        return result;
    }

    private static boolean copyTextFile(AssetManager assetManager, String sourceFile, String destFile) {
        boolean result = true;
        BufferedReader reader = null;
        BufferedWriter writer = null;
        try {
            reader = new BufferedReader(new InputStreamReader(assetManager.open(sourceFile)));
            File outputFile = new File(destFile);
            writer = new BufferedWriter(new FileWriter(outputFile));
            String line = null;
            while ((line = reader.readLine()) != null) {
                writer.write(line);
                writer.newLine();
            }
            writer.flush();
        } catch (IOException e) {
            result = false;
            Log.e(TAG, "Error when coping " + sourceFile + " to " + destFile);
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
                if (writer != null) {
                    writer.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "Error when trying to close the stream we have opened.");
            }
        }
        return result;
    }

    private static boolean copyBinaryFile(AssetManager assetManager, String sourceFile, String destFile) {
        boolean result = true;
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            inputStream = assetManager.open(sourceFile);
            File outputFile = new File(destFile);
            outputStream = new FileOutputStream(outputFile);
            // Copies in 1024-byte chunks, writing only the bytesRead of each read.
            byte[] buffer = new byte[1024];
            int bytesRead = 0;
            while ((bytesRead = inputStream.read(buffer, 0, buffer.length)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
            outputStream.flush();
        } catch (IOException e) {
            result = false;
            Log.e(TAG, "Error when coping " + sourceFile + " to " + destFile);
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "Error when trying to close the stream we have opened.");
            }
        }
        return result;
    }
}
