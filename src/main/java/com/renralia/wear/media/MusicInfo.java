/*
 * A plain row copy filled by LocalMusicManager's query; each field mirrors one media store column,
 * except filename, which is taken from the path.
 */
package com.renralia.wear.media;

/**
 * A song in the phone's media store: its row id, file and tags.
 */
public class MusicInfo {
    public long id;
    public long albumId;
    public String filename;
    public String title;
    public String album;
    public String artist;
    /** The song file's path. */
    public String url;
    /** In milliseconds. */
    public int duration;
    /** In bytes. */
    public long size;
}
