/*
 * Five states a download entry can hold; the enum has no logic.
 */
package com.renralia.companion.appstore.module.download;

/**
 * Description: 下载状态 of a download entry
 */
public enum DownloadState {
    Waiting, Downloading, Paused, Finished, Failed
}
