/*
 * Manages the small .info side files that record a download's type and total size next to its data
 * file. The total size is also encoded in the info file name, so getSavedTotalSize parses the name
 * while readSavedSize reads the second stored value from the file contents. deleteCache runs on
 * the handler given to setMessageSource, which must be set before it is called, and removes both
 * the info file and the data path.
 */
package com.renralia.companion.appstore.service.download;

import android.text.TextUtils;

import com.renralia.companion.appstore.core.messagemgr.MessageBus;
import com.renralia.companion.appstore.core.messagemgr.ThreadMessageHandler;
import com.renralia.companion.appstore.util.AssertUtils;
import com.renralia.companion.appstore.util.FileUtils;
import com.renralia.companion.appstore.util.StreamUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public final class DownloadCache {
    private static ThreadMessageHandler messageSource;
    private static DownloadCache instance = new DownloadCache();

    public static void setMessageSource(ThreadMessageHandler h) {
        messageSource = h;
    }

    /**
     * Returns the first info file matching the data file's name only while the data file itself
     * exists. If the data file is gone, that info file is deleted and null is returned.
     */
    public static File findCacheFile(String path) {
        File file = null;
        String filePrex = FileUtils.getFileName(path);
        File[] fileRefs = FileUtils.findFilesByWildcard(
                FileUtils.getParentDir(path), filePrex + ".*.info");
        if (fileRefs != null) {
            if (FileUtils.fileExists(path)) {
                file = fileRefs[0];
            } else {
                fileRefs[0].delete();
            }
        }
        return file;
    }


    /**
     * The name is the path without its extension plus the size: a base of a/b with size 4096 gives
     * a/b.4096.info. The file is written with the type and a saved size of 0.
     */
    public static File createCacheFile(String filePath, DownloadProxy.DownType type, int size) {
        StringBuilder name = new StringBuilder(FileUtils
                .removeExtension(filePath));
        name.append(".");
        name.append(size);
        name.append(".");
        name.append("info");

        File file = new File(name.toString());
        writeInfoFile(file, type, 0);
        return file;

    }


    /**
     * Strips .info and parses the remaining extension as the size, so b.4096.info gives 4096.
     * Returns 0 when no info file exists or the number cannot be parsed.
     */
    public static int getSavedTotalSize(String path) {
        int size = 0;
        File file = findCacheFile(path);
        if (file != null) {
            String fileName = FileUtils.removeExtension(file.getName());
            String ext = FileUtils.getExtension(fileName);
            if (!TextUtils.isEmpty(ext)) {
                try {
                    size = Integer.parseInt(ext);
                } catch (NumberFormatException e) {
                    AssertUtils.assertTrue(false,
                            "class-DownloadCacheMgr|method-getSavedTotalSize|错误的info文件名");
                }
            }
        }
        return size;
    }


    public static void writeCacheInfo(File file, DownloadProxy.DownType type, int size) {
        writeInfoFile(file, type, size);

    }

    /**
     * Skips the first stored value, the type, and returns the second as the saved size. A missing
     * file, a read error or a negative value gives 0.
     */
    public static int readSavedSize(File file) {
        int size = 0;
        if (file != null && file.exists()) {
            FileInputStream in;
            try {
                in = new FileInputStream(file);
                long length;
                try {

                    StreamUtils.readLength(in);
                    length = StreamUtils.readLength(in);

                } finally {
                    in.close();
                }
                int savedSize = (int) length;
                if (savedSize >= 0) {
                    size = savedSize;
                }

            } catch (Exception e) {
            }

        }
        return size;
    }

    /**
     * Overwrites the file with two ints, the type ordinal then the size, which is the order
     * readSavedSize expects.
     */
    private static void writeInfoFile(File file, DownloadProxy.DownType type, int size) {
        if (file == null) {
            AssertUtils.assertTrue(false);
        } else {
            try {
                FileOutputStream out = new FileOutputStream(file);
                try {

                    StreamUtils.writeInt(out, type.ordinal());
                    StreamUtils.writeInt(out, size);

                } finally {
                    out.close();
                }
            } catch (IOException e) {
                AssertUtils.assertTrue(false, e);
            }
        }
    }


    /**
     * Only paths ending in dat are deleted; any other path triggers an assertion. The work is
     * posted to messageSource's handler.
     */
    public static void deleteCache(final String path) {
        MessageBus.getInstance().post(messageSource.getHandler(), new MessageBus.MessageTask() {
            @Override
            public void run() {
                if (isCacheFile(path)) {
                    deleteCacheFile(path);
                    FileUtils.deleteRecursively(path);
                } else {
                    AssertUtils.assertTrue(false,
                            "class-DownloadCacheMgr|method-deleteCacheFile|" + path
                                    + "不是缓存文件");
                }

            }
        });

    }

    public static void deleteCacheFile(String path) {
        File file = findCacheFile(path);
        if (file != null) {
            file.delete();
        }
    }


    /**
     * Any name ending in "dat", not only ".dat", counts as cache data; null gives false.
     */
    public static boolean isCacheFile(String fileName) {
        return fileName == null ? false : fileName.endsWith("dat");
    }

    /**
     * The info file is always removed first. When src equals dest, nothing is moved and true is
     * returned.
     */
    public static boolean moveCacheFile(String src, String dest) {
        deleteCacheFile(src);
        return src.equals(dest) ? true : FileUtils.moveFile(src, dest, true,
                true);
    }
}
