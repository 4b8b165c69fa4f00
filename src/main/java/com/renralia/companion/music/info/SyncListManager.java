/*
 * Keeps one shared list that refresh rebuilds in place from LocalMusicManager's songs and
 * SyncTaskManager's tasks, and that getSyncList hands out. The list is empty until refresh has run
 * once. A task whose id matches no song is not shown.
 */
package com.renralia.companion.music.info;

import android.content.Context;

import com.renralia.wear.media.MusicInfo;
import com.renralia.wear.media.LocalMusicManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a display list: every LocalMusicManager song at state 1003, with any matching SyncTaskManager
 * tasks laid over them by id.
 */
public class SyncListManager {

    private static SyncListManager instance;

    /**
     * 用于保存SyncTaskManager处理好的syncList
     */
    private List<MusicWithSyncInfo> syncList;
    private Context context;
    private SyncTaskManager syncManager;
    private LocalMusicManager musicStore;

    private SyncListManager(Context context) {

        this.context = context;
        syncList = new ArrayList<>();
        musicStore = LocalMusicManager.getInstance(this.context);
        syncManager = SyncTaskManager.getInstance(this.context);
    }

    /**
     *
     * @return 返回对象实例
     */
    public static SyncListManager getInstance(Context context){

        // Only the first caller's context is kept; every later call returns the same manager
        // whatever context it passes.
        if(instance == null){
            synchronized (SyncListManager.class){
                if(instance == null){
                    instance = new SyncListManager(context);
                }
            }
        }

        return instance;
    }

    /**
     * 获取列表
     * @return 列表实例
     */
    public List<MusicWithSyncInfo> getSyncList(){
        // Returns the live list, not a copy, so callers holding it see each later refresh.
        return syncList;
    }

    /**
     * 刷新List
     *
     */
    public void refresh(){

        // Clearing first means songs no longer in LocalMusicManager drop out of the list.
        syncList.clear();

        MusicInfo info;
        List<MusicInfo> mediaStores = musicStore.getMusicList();
        int len = mediaStores.size();

        for (int index = 0; index < len; index++){

            info = mediaStores.get(index);
            MusicWithSyncInfo musicInfo = new MusicWithSyncInfo();

            musicInfo.id = info.id;
            musicInfo.title = info.title;
            musicInfo.artist = info.artist;
            musicInfo.album = info.album;
            musicInfo.duration = info.duration;
            musicInfo.size = info.size;
            musicInfo.title = info.title;

            musicInfo.filename = info.filename;
            musicInfo.url = info.url;
            musicInfo.albumId = info.albumId;
            musicInfo.syncState = 1003;

            syncList.add(musicInfo);
        }

        List<MusicWithSyncInfo> tasks = syncManager.getSyncTasks();

        for(int i=0; i< tasks.size(); i++){

            for(int j=0; j< syncList.size(); j++){

                // Puts the task object itself into the list, so state changes made on that object
                // in SyncTaskManager show here until the next refresh. The break stops at the
                // first matching song, so with t tasks and n songs there are at most t×n
                // comparisons.
                if(tasks.get(i).id == syncList.get(j).id){

                    syncList.set(j, tasks.get(i));
                    break;
                }
            }
        }
    }
}
