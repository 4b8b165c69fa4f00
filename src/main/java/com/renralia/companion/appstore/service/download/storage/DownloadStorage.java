/*
 * Contract that gives each download task the full path of its stored status data and its object
 * name, and answers an existence check.
 */
package com.renralia.companion.appstore.service.download.storage;

import com.renralia.companion.appstore.service.download.DownloadTask;

/**
 * 管理下载的文件存储目录
 *
 */
public interface DownloadStorage {

    /**
     * 存储的下载状态信息的完整路径
     */
    String getDataPath(DownloadTask task);

    /**
     * 生成任务下载对象名称
     */
    String getName(DownloadTask task);

    boolean exists(DownloadTask task);
}
