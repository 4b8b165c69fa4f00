/*
 * Only public fields and no logic; the units match MusicInfo, so the values compare directly.
 */
package com.renralia.wear.media;

/**
 * A song as the watch lists it: the three values a phone song is matched by.
 */
public class MusicSyncInfo {
    public String title;
    /** In bytes. */
    public long size;
    /** In milliseconds. */
    public int duration;
}
