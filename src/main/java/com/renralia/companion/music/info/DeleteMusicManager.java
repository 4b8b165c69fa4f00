/*
 * Lazily creates one process-wide holder whose list the delete screen and its adapter both read
 * and change, so ticks set in one show in the other.
 */
package com.renralia.companion.music.info;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the delete screen's rows with their ticks, shared by the screen and its adapter.
 */
public class DeleteMusicManager {

    private static DeleteMusicManager instance;

    private final List<DelMusicInfo> list = new ArrayList<DelMusicInfo>();

    private DeleteMusicManager() {
    }

    /**
     * Synchronized so that two first callers cannot create two instances with separate lists.
     */
    public static synchronized DeleteMusicManager getInstance(Context context) {
        if (instance == null) {
            instance = new DeleteMusicManager();
        }
        return instance;
    }

    /** The live list, not a copy. */
    public List<DelMusicInfo> getList() {
        return list;
    }
}
