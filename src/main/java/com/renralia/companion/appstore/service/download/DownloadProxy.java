/*
 * Holds the download group and type enums; DownType ordinals are written into cache info files.
 */
package com.renralia.companion.appstore.service.download;

public final class DownloadProxy {
    public enum DownGroup {
        MUSIC, APP
    }

    public enum DownType {
        MIN, SONG, FILE, PLAY, MAX
    }


}
