/*
 * Maps a download task to paths derived from its finalPath: the task name is finalPath itself, and
 * the status data path is finalPath with ".dat" appended.
 */
package com.renralia.companion.appstore.service.download.storage;

import com.renralia.companion.appstore.service.download.DownloadCache;
import com.renralia.companion.appstore.service.download.DownloadTask;

/**
 * 本地文件支持,如果给定的下载位置是一个文件信息
 *
 */
public class DataFileStorage implements DownloadStorage {


    @Override
    public String getDataPath(DownloadTask task) {
        return toDataFileName(task.finalPath);
    }

    @Override
    public String getName(DownloadTask task) {
        return task.finalPath;
    }

    @Override
    public boolean exists(DownloadTask task) {
        // Delegates to DownloadCache.moveCacheFile with the task's filePath and then its
        // finalPath, and returns that boolean unchanged.
        return DownloadCache.moveCacheFile(task.filePath, task.finalPath);
    }

    /**
     * 取得数据文件名称
     */
    public static String toDataFileName(String path) {
        // Plain concatenation, so "a.apk" becomes "a.apk.dat", and a null path yields "null.dat".
        return path + ".dat";
    }
}
