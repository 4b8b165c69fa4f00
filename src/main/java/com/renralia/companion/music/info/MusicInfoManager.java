/*
 * Keeps the phone's view of which local tracks are already on the watch, and sends query and
 * delete requests through WatchMessenger. queryMusics only sends the query path with an empty
 * body. loadSyncedMusics takes a list of synced track records and rebuilds storedMusics by
 * matching them against LocalMusicManager's track list. The adapters read that shared list through
 * getStoredMusics, and deleteMusics turns the delete screen's flagged list into one JSON request.
 */
package com.renralia.companion.music.info;

import android.content.Context;
import android.util.Log;

import com.renralia.watch.WatchMessenger;
import com.renralia.wear.media.LocalMusicManager;
import com.renralia.wear.media.MusicInfo;
import com.renralia.wear.media.MusicSyncInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MusicInfoManager {
    /**
     * Single process-wide instance, created on the first getInstance call; the context passed then
     * is the one kept for later LocalMusicManager lookups.
     */
    private static MusicInfoManager instance;

    private Context context;
    private LocalMusicManager mediaStore;

    private List<MusicInfo> storedMusics;


    private MusicInfoManager(Context context) {
        this.context = context;
        storedMusics = new ArrayList<MusicInfo>();
    }

    /**
     * Double-checked creation: later calls return the existing instance and ignore their context
     * argument.
     */
    public static MusicInfoManager getInstance(Context context){
        if(instance == null) {
            synchronized (MusicInfoManager.class) {
                if(instance == null){
                    instance = new MusicInfoManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Returns the live list, not a copy, so callers see it when loadSyncedMusics clears and
     * refills it.
     */
    public List<MusicInfo> getStoredMusics(){
        return storedMusics;
    }

    public synchronized void queryMusics() {
        Log.e("SyncMusicInfoManager", "scanSyncMusics");
        WatchMessenger.getInstance().sendMessage("/mediasync/media_info_query", "");
    }

    /**
     * Every entry in the list is sent, selected or not, with its deleted flag under the key sel,
     * as one JSON array; an empty list sends an empty array. A JSONException is only printed, and
     * then nothing is sent.
     */
    public synchronized void deleteMusics(List<DelMusicInfo> list){
        try {
            JSONArray array = new JSONArray();
            for (int i = 0; i < list.size(); i++){
                JSONObject object = new JSONObject();
                object.put("filename", list.get(i).filename);
                object.put("title", list.get(i).title);
                object.put("album", list.get(i).album);
                object.put("artist", list.get(i).artist);
                object.put("url", list.get(i).url);
                object.put("duration", list.get(i).duration);
                object.put("size", list.get(i).size);
                object.put("id", list.get(i).id);
                object.put("sel", list.get(i).deleted);
                array.put(object);
            }
            WatchMessenger.getInstance().sendMessage("/mediasync/media_mul_del_req", array.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * If either list is null, storedMusics is left as it was. A local track that matches two
     * synced entries is added twice, and one synced entry can match several local tracks.
     */
    public void loadSyncedMusics(List<MusicSyncInfo> list) {
        mediaStore = LocalMusicManager.getInstance(context);
        List<MusicInfo> infoList = mediaStore.getMusicList();
        if (list != null && infoList != null) {
            storedMusics.clear();
            // keep the local tracks that match a synced track by title, duration and size
            for (int i = 0; i < list.size(); i++) {
                for (int j = 0; j < infoList.size(); j++) {
                    if (list.get(i).title.equals(infoList.get(j).title)
                            && list.get(i).duration == infoList.get(j).duration
                            && list.get(i).size == infoList.get(j).size) {
                        Log.d("SyncMusicInfoManager", "store: " + infoList.get(j).toString());
                        storedMusics.add(infoList.get(j));
                    }
                }
            }
        }
    }
}
