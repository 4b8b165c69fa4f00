package com.renralia.companion.appstore.service.download;

import android.os.Handler;

import com.renralia.companion.appstore.service.download.storage.DownloadStorage;

/**
 * @brief 一个下载任务需要填充的参数
 */
public final class DownloadTask {
    /**
     * 下载id
     */
    public int taskId;
    /**
     * URl
     */
    public String url;
    /**
     * 下载文件路径
     */
    public String filePath;
    /**
     * 结束时最终存放路径
     */
    public String finalPath;
    /**
     * 是否在运行中
     */
    public boolean running;
    /**
     * 是否通知过开始下载
     */
    public boolean errorNotified;
    /**
     * 下载状态回调接口
     */
    public DownloadDelegate delegate;
    /**
     * 回调handler
     */
    public Handler handler;
    /**
     * 下载类型
     */
    public DownloadProxy.DownType downloadType;
    /**
     * 存储方式
     */
    public DownloadStorage storage;
}
