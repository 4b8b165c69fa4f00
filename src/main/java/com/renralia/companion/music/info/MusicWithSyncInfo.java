/*
 * A MusicInfo plus an integer sync state. SyncTaskManager moves that state between the codes 1001
 * to 1006, and SyncTaskDbHelper stores it in the synced column.
 */
package com.renralia.companion.music.info;

import com.renralia.wear.media.MusicInfo;

/**
 * 保存有传输进度的歌曲信息
 */

public class MusicWithSyncInfo extends MusicInfo {

    public int syncState;

    @Override
    public String toString() {
        // Prints the song fields with syncState labelled synced.
        return "MusicInfo{" +
                "id='" + id + '\'' +
                ",filename='" + filename + '\'' +
                ", title='" + title + '\'' +
                ", album='" + album + '\'' +
                ", duration=" + duration +
                "', size=" + size +
                "', artist='" + artist + '\'' +
                ", url='" + url + '\'' +
                ", albumid='" + albumId + '\'' +
                ", synced='" + syncState + '\'' +
                '}';
    }
}
