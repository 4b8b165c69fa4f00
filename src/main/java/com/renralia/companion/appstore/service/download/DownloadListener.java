/*
 * Events of an HttpTask; DownloadCore implements this and passes itself when creating one.
 */
package com.renralia.companion.appstore.service.download;

/**
 * @brief 下载状态回调
 */
public interface DownloadListener {
    void onStart(HttpTask http, int totalSize);

    void onProgress(HttpTask http);

    void onFinish(HttpTask http);

    void onError(HttpTask http, Throwable e);

    void onCancel(HttpTask http);

}
