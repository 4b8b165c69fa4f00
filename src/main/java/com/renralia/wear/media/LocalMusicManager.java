/*
 * A process-wide singleton over the application context. load starts a background thread that
 * queries the media store, then posts the result to the main thread. There the result replaces
 * musicList and may notify the single listener. Readers on any thread see the latest list through
 * the volatile field. When loads overlap, each posts its own list, and whichever is posted last
 * wins.
 */
package com.renralia.wear.media;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The phone's songs: the music rows of the external media store, read off the main thread.
 */
public class LocalMusicManager {

    public interface OnMusicLoadedListener {
        /** Called on the main thread once a load has replaced the list. */
        void onMusicLoaded();
    }

    private static LocalMusicManager instance;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * This class swaps in a whole new list and never adds to one it has already published.
     */
    private volatile List<MusicInfo> musicList = new ArrayList<MusicInfo>();
    private OnMusicLoadedListener listener;

    private LocalMusicManager(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Synchronized so that concurrent first calls build only one instance; the context passed to
     * any later call is ignored.
     */
    public static synchronized LocalMusicManager getInstance(Context context) {
        if (instance == null) {
            instance = new LocalMusicManager(context);
        }
        return instance;
    }

    public void setListener(OnMusicLoadedListener listener) {
        this.listener = listener;
    }

    /** The songs of the last load; empty before the first. */
    public List<MusicInfo> getMusicList() {
        return musicList;
    }

    /**
     * Reads the media store on a thread of its own; the new list then replaces the old one on the
     * main thread, and the listener is told when notify is true.
     */
    public void load(final boolean notify) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<MusicInfo> list = query();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Swapping the list on the main thread keeps the assignment and the
                        // listener call in step for main-thread readers.
                        musicList = list;
                        if (notify && listener != null) {
                            listener.onMusicLoaded();
                        }
                    }
                });
            }
        }, "LocalMusicManager").start();
    }

    private List<MusicInfo> query() {
        List<MusicInfo> list = new ArrayList<MusicInfo>();
        String[] columns = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.SIZE, MediaStore.Audio.Media.ALBUM_ID};
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns,
                    MediaStore.Audio.Media.IS_MUSIC + " != 0", null, MediaStore.Audio.Media.TITLE);
            while (cursor != null && cursor.moveToNext()) {
                MusicInfo info = new MusicInfo();
                info.id = cursor.getLong(0);
                info.title = cursor.getString(1);
                info.album = cursor.getString(2);
                info.artist = cursor.getString(3);
                info.url = cursor.getString(4);
                // The file name is the path's last segment, so a path ending in "/Music/song.mp3"
                // gives "song.mp3"; a row with no path gets no name.
                info.filename = info.url == null ? null : new File(info.url).getName();
                info.duration = cursor.getInt(5);
                info.size = cursor.getLong(6);
                info.albumId = cursor.getLong(7);
                list.add(info);
            }
        } catch (SecurityException e) {
            android.util.Log.w("LocalMusicManager", "no access to the media store", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }
}
