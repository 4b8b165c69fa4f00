/*
 * A MusicInfo with one added public deleted flag.
 */
package com.renralia.companion.music.info;

import com.renralia.wear.media.MusicInfo;

/**
 * 保存被删除歌曲的信息
 */
public class DelMusicInfo extends MusicInfo {

    public boolean deleted;
}
