package com.renralia.watch.common;

/**
 * Values shared by the phone and the watch.
 */
public class WatchConstants {
    /**
     * Watch types that start with this have the hot word; the About screen shows its section only
     * for them.
     */
    public static final String HOTWORD_WATCH_TYPE_PREFIX = "Fitwear";
}
