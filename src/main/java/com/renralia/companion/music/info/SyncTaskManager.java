/*
 * Tracks songs to send to the watch in an in-memory list of MusicWithSyncInfo, keyed by song id,
 * each carrying a state code. submitTask adds, queues or cancels entries. processSyncQueue takes a
 * 1004 entry, reads its file into an Asset with an MD5 digest, and schedules an UploadTask that
 * marks it 1005 and puts it as a data item. updateTaskStatus with 1001 or 1002 closes a task and
 * promotes the next 1006 entry to 1004. refreshTasks reconciles the list with MusicInfoManager's
 * stored songs, and saveTasksToDb mirrors it into SyncTaskDbHelper. A five-minute timer per send
 * reports timeouts to the SyncFailListener.
 */
package com.renralia.companion.music.info;

import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;

import com.renralia.android.common.api.ResultCallback;
import com.renralia.android.wearable.Asset;
import com.renralia.android.wearable.DataApi;
import com.renralia.android.wearable.PutDataMapRequest;
import com.renralia.android.wearable.Wearable;
import com.renralia.companion.WatchApiClient;
import com.renralia.wear.media.MusicInfo;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SyncTaskManager {

    private static SyncTaskManager instance;
    private Context context;

    /**
     * 用于保存已经传送成功的和正在传输的歌曲，作为最终的List
     */
    private List<MusicWithSyncInfo> syncTasks = null;

    /**
     * Source of the stored songs that refreshTasks and existsInMusicStore compare the list
     * against.
     */
    private MusicInfoManager musicInfoSource;

    private SyncTaskDbHelper dbHelper;

    /**
     * 线程池，一次只允许传输一首歌
     */
    private ScheduledExecutorService executor = null;

    /**
     * 用于MD5计算
     */
    private static StringBuilder md5Builder = new StringBuilder();

    /**
     * At most one timer exists: startTimeout cancels the previous one before creating the next,
     * and cancelTimeout clears the field.
     */
    private CountDownTimer timeoutTimer = null;
    /**
     * May stay null; processSyncQueue then skips its delayed message.
     */
    private Handler handler = null;
    /**
     * Receives the song id when a send's timeout finishes; may stay null.
     */
    private SyncFailListener listener = null;

    private SyncTaskManager(Context context) {

        this.context = context;
        syncTasks = new ArrayList<MusicWithSyncInfo>();
        musicInfoSource = MusicInfoManager.getInstance(this.context);
        dbHelper = SyncTaskDbHelper.getInstance(this.context);
        // One thread, so scheduled UploadTasks run one after another in delay order.
        executor = new ScheduledThreadPoolExecutor(1);
    }

    /**
     *
     * @return 返回对象实例
     */
    public static SyncTaskManager getInstance(Context context) {
        // Only the first call's context is used; every later call gets the same manager whatever
        // it passes.
        if (instance == null) {
            synchronized (SyncTaskManager.class) {
                if (instance == null) {
                    instance = new SyncTaskManager(context);
                }
            }
        }
        return instance;
    }


    public List<MusicWithSyncInfo> getSyncTasks() {
        // Returns the live list rather than a copy, so SyncListManager.refresh places these same
        // objects in its own list and sees later in-place state changes.
        return syncTasks;
    }

    /**
     * 1004 and 1005 are the states that count as pending. submitTask uses this to decide between
     * starting a new song at 1004 and queuing it at 1006.
     */
    public boolean hasPendingTask() {

        int len = syncTasks.size();

        for (int index = 0; index < len; index++) {

            MusicWithSyncInfo musicWithSyncInfo = syncTasks.get(index);
            if (musicWithSyncInfo.syncState == 1004
                    || musicWithSyncInfo.syncState == 1005) {

                return true;
            }
        }

        return false;
    }

    /**
     * True when an entry with this id is at 1004 or 1005; an id absent from the list gives false.
     */
    public boolean isTaskUploading(long id) {

        int len = syncTasks.size();

        for (int index = 0; index < len; index++) {

            MusicWithSyncInfo musicWithSyncInfo = syncTasks.get(index);
            if (musicWithSyncInfo.id == id) {

                if (musicWithSyncInfo.syncState == 1004
                        || musicWithSyncInfo.syncState == 1005) {

                    return true;
                }
            }
        }

        return false;
    }

    public boolean containsTask(long id) {

        int len = syncTasks.size();

        for (int m = 0; m < len; m++) {

            if (syncTasks.get(m).id == id) {

                return true;
            }
        }

        return false;
    }

    /**
     * Returns the first position holding this id, or -1. UploadTask uses it to find its song again
     * after the schedule delay.
     */
    public int indexOfTask(long id) {

        int len = syncTasks.size();

        for (int o = 0; o < len; o++) {

            if (syncTasks.get(o).id == id) {

                return o;
            }
        }

        return -1;
    }

    private int indexOfUploading(){

        int len = syncTasks.size();

        for (int r = 0; r < len; r++) {

            if (syncTasks.get(r).syncState == 1005) {

                return r;
            }
        }

        return -1;
    }

    /**
     * Returns the earliest 1006 entry in list order, so promotion follows list order.
     */
    private int indexOfQueued(){

        int len = syncTasks.size();

        for (int k = 0; k < len; k++) {

            if (syncTasks.get(k).syncState == 1006) {

                return k;
            }
        }

        return -1;
    }

    /**
     * Scans the whole list even after a match; the result equals indexOfQueued() >= 0.
     */
    private boolean hasQueued() {

        int len = syncTasks.size();
        boolean hasQ = false;

        for (int n = 0; n < len; n++) {

            if (syncTasks.get(n).syncState == 1006) {

                hasQ = true;
            }
        }

        return hasQ;
    }

    /**
     * Returns the last 1004 entry, not the first. For states 1004, 1001, 1004 it returns 2, so
     * processSyncQueue sends the later song.
     */
    private int indexOfReady() {

        int j = -1;
        int len = syncTasks.size();

        for (int n = 0; n < len; n++) {

            if (syncTasks.get(n).syncState == 1004) {

                j = n;
            }
        }

        return j;
    }

    /**
     * 添加列表
     * @param musicWithSyncInfo
     */
    public void submitTask(MusicWithSyncInfo musicWithSyncInfo) {

        int index = -1;
        MusicWithSyncInfo info = new MusicWithSyncInfo();

        // A new id is taken only at state 1003 or 1002. It enters at 1004 when nothing is pending,
        // or at 1006 behind the pending song. Example: with one song at 1005, a new song submitted
        // at 1003 is appended at 1006. Any other incoming state leaves the list unchanged.
        if (!containsTask(musicWithSyncInfo.id)) {

            //没有其他的正在传输的任务
            if (!hasPendingTask()) {

                if (musicWithSyncInfo.syncState == 1003
                        || musicWithSyncInfo.syncState == 1002) {

                    musicWithSyncInfo.syncState = 1004;
                    syncTasks.add(musicWithSyncInfo);
                }
            } else {

                if (musicWithSyncInfo.syncState == 1003
                        || musicWithSyncInfo.syncState == 1002) {

                    musicWithSyncInfo.syncState = 1006;
                    syncTasks.add(musicWithSyncInfo);
                }
            }
        } else {

            // Where a known id's stored state is 1003 or 1002, the entry is replaced by the
            // submitted object rather than updated in place.
            index = indexOfTask(musicWithSyncInfo.id);

            if (index >= 0) {

                // While some song is pending, submitting a waiting id again takes it out of the
                // queue. Submitting one stored at 1003 or 1002 queues it at 1006.
                if (hasPendingTask()) {

                    if (!isTaskUploading(musicWithSyncInfo.id)) {

                        if (syncTasks.get(index).syncState == 1003 || syncTasks.get(index).syncState == 1002) {

                            musicWithSyncInfo.syncState = 1006;
                            syncTasks.set(index, musicWithSyncInfo);

                        } else if (syncTasks.get(index).syncState == 1006) {

                            syncTasks.remove(index);
                        }

                    } else {

                        //停止正在发送的任务并移除，然后将等待队列中的下一首歌曲置为待发送
                        if (executor != null && !executor.isShutdown()) {
                            // shutdownNow also drops the upload still waiting out its delay.
                            // processSyncQueue replaces an executor it finds shut down.
                            executor.shutdownNow();
                        }

                        // Once removed, an UploadTask for this song finds no index and returns
                        // without sending.
                        syncTasks.remove(index);
                        promoteNextQueued();
                    }
                } else {

                    // With nothing pending, a known id at 1003 or 1002 is restarted at 1004; one
                    // at 1001 or 1006 is left as it is.
                    if (syncTasks.get(index).syncState == 1003 || syncTasks.get(index).syncState == 1002) {

                        musicWithSyncInfo.syncState = 1004;
                        syncTasks.set(index, musicWithSyncInfo);
                    }
                }
            } else {

                Log.e("SyncTaskInfoManager", "abnormal sync task list>>>");
            }
        }
    }

    /**
     * 获取音乐id的索引值
     * @param id
     * @return 获取到的索引值
     */
    private int indexOfTaskById(long id) {

        int len = syncTasks.size();

        for (int n = 0; n < len; n++) {

            if (syncTasks.get(n).id == id) {

                return n;

            }
        }

        return -1;
    }

    /**
     * 检测文件是否存在于media中，存在，则返回true，不存在，则返回false
     * @param id
     * @return 文件在media中的状态
     */
    private boolean existsInMusicStore(long id) {

        for (MusicInfo info : musicInfoSource.getStoredMusics()) {

            if (info.id == id) {

                return true;
            }
        }
        return false;
    }

    /**
     * 获取当前多媒体状态
     * 更新歌曲列表
     *
     */
    public void refreshTasks() {

        // First every stored song is set to 1001 and appended if the list lacks it. Then entries
        // whose ids the store lacks are removed, but only those at 1001.
        int index = -1;
        MusicInfo musicInfo = null;

        List<MusicInfo> mediaStores = musicInfoSource.getStoredMusics();

        int len = mediaStores.size();

        for (int de = 0; de < len; de++) {

            musicInfo = mediaStores.get(de);

            index = indexOfTaskById(musicInfo.id);
            MusicWithSyncInfo musicWithSyncInfo = new MusicWithSyncInfo();

            //文件存在于同步任务列表中
            if (index >= 0) {

                //更新列表中的同步状态
                musicWithSyncInfo = syncTasks.get(index);
                // This overrides any state: a song queued at 1006 or at 1005 becomes 1001 once the
                // store lists it.
                if (musicWithSyncInfo.syncState != 1001) {
                    musicWithSyncInfo.syncState = 1001;
                    syncTasks.set(index, musicWithSyncInfo);
                }

            } else {

                musicWithSyncInfo = new MusicWithSyncInfo();

                musicWithSyncInfo.id = musicInfo.id;
                musicWithSyncInfo.title = musicInfo.title;
                musicWithSyncInfo.artist = musicInfo.artist;
                musicWithSyncInfo.album = musicInfo.album;
                musicWithSyncInfo.duration = musicInfo.duration;
                musicWithSyncInfo.size = musicInfo.size;
                musicWithSyncInfo.title = musicInfo.title;

                musicWithSyncInfo.filename = musicInfo.filename;
                musicWithSyncInfo.url = musicInfo.url;
                musicWithSyncInfo.albumId = musicInfo.albumId;
                musicWithSyncInfo.syncState = 1001;

                syncTasks.add(musicWithSyncInfo);

            }
        }

        // Entries at states other than 1001 stay in the list even when the store no longer has
        // them.
        for (int de = 0; de < syncTasks.size(); de++) {

            /*Android多媒体数据库发生了改变，不一定是文件删除了，当取不到相关info的时候，才可以进行删除操作*/
            if (!existsInMusicStore(syncTasks.get(de).id)) {

                int m = indexOfTaskById(syncTasks.get(de).id);
                if (m >= 0) {

                    //只有播放列表中被删除的歌曲才会在同步列表中同步删除
                    if (syncTasks.get(de).syncState == 1001) {

                        syncTasks.remove(m);
                        //移除后，数组的长度发生变化，因此需要进行重置
                        de = -1;
                    }
                }

            }
        }
    }

    /**
     * 根据歌曲id修改歌曲同步状态
     * @param id
     * @param syncState
     */
    public void updateTaskStatus(long id, int syncState) {

        // Only 1001 and 1002 act: the entry takes that state, and the first 1006 entry moves to
        // 1004 for the next processSyncQueue. Any other state is ignored, and an unknown id is
        // only logged.
        int index = -1;
        MusicWithSyncInfo musicWithSyncInfo = new MusicWithSyncInfo();

        index = indexOfTask(id);

        if (index >= 0) {
            switch (syncState) {

                case 1001:

                    musicWithSyncInfo = syncTasks.get(index);

                    musicWithSyncInfo.syncState = syncState;
                    syncTasks.set(index, musicWithSyncInfo);

                    promoteNextQueued();

                    break;

                case 1002:

                    musicWithSyncInfo = syncTasks.get(index);

                    musicWithSyncInfo.syncState = syncState;
                    syncTasks.set(index, musicWithSyncInfo);

                    promoteNextQueued();

                    break;

            }

        } else {
            Log.e("SyncTaskInfoManager", "updateList abnormal !!!");
        }
    }

    /**
     * Only changes states; nothing is scheduled until the next processSyncQueue call.
     */
    private void promoteNextQueued() {

        int nextQIndex = indexOfQueued();

        if (nextQIndex >= 0) {

            MusicWithSyncInfo nextQ = new MusicWithSyncInfo();
            nextQ = syncTasks.get(nextQIndex);

            nextQ.syncState = 1004;
            syncTasks.set(nextQIndex, nextQ);

        } else {
            Log.d("SyncTaskInfoManager", "no wait task !!!");
        }

    }


    /**
     * 保存任务到数据库
     */
    public void saveTasksToDb() {

        // Rewrites the table from the list. Every stored row is first deleted by id, then each
        // entry not at 1001 or 1003 is saved, so entries at those two states are not persisted.
        Log.d("SyncTaskInfoManager", "updateSyncTaskDb>>>>>>>>>>>");
        int len = 0;

        List<MusicWithSyncInfo> musicInfos = dbHelper.getAllTasks();
        len = musicInfos.size();

        for (int i = 0; i < len; i++) {

            dbHelper.deleteById(String.valueOf(musicInfos.get(i).id));
        }

        len = syncTasks.size();

        for (int n = 0; n < len; n++) {

            // An entry at 1005 is reset to 1004 in the list itself, since it is the same object,
            // and then saved. The check below sees 1004 and saves it again as an update.
            // Afterwards no entry is at 1005, so indexOfUploading finds none.
            if (syncTasks.get(n).syncState == 1005) {

                MusicWithSyncInfo musicWithSyncInfo = new MusicWithSyncInfo();

                musicWithSyncInfo = syncTasks.get(n);
                musicWithSyncInfo.syncState = 1004;

                dbHelper.save(musicWithSyncInfo);

            }

            if (syncTasks.get(n).syncState != 1001
                    && syncTasks.get(n).syncState != 1003) {

                dbHelper.save(syncTasks.get(n));
            }
        }
    }

    /**
     * Starts a fresh 300000 ms (five-minute) timer for the song being sent; the one-second ticks
     * do nothing. CountDownTimer delivers its callbacks through a Handler on the creating thread's
     * Looper, so this must run on a thread that has one.
     */
    private void startTimeout(final long id) {

        cancelTimeout();
        timeoutTimer = new CountDownTimer(300000L, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {

                StringBuilder mLog = new StringBuilder();
                mLog.append("fail, sync timeout").append(", mp3 file id is ").append(id);

                Log.e("SyncTaskInfoManager", mLog.toString());
                if (listener != null) {
                    listener.onSyncFailed(id);
                }

                // The list entry keeps its state. Shutting the executor down makes
                // processSyncQueue create a new one before its next schedule.
                if (!executor.isShutdown()) {
                    executor.shutdown();
                }
            }

        };
        timeoutTimer.start();
    }

    /**
     * Does nothing when no timer is set.
     */
    public void cancelTimeout() {

        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
    }

    public void setSyncFailListener(SyncFailListener listener) {
        this.listener = listener;
    }

    public interface SyncFailListener {
        /**
         * 音乐传送失败时候的监听器
         * @param id
         */
        void onSyncFailed(long id);
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /**
     * Starts at most one send per call. With no 1005 entry, it takes the last 1004 entry, starts
     * its timeout and schedules an UploadTask 200 ms later. With no 1004 entry, it stops the
     * timeout and, if a song waits at 1006, promotes it and posts message 5 to the handler after
     * 500 ms.
     */
    public synchronized void processSyncQueue() {

        int m = 0;
        int index = -1;
        MusicWithSyncInfo musicWithSyncInfo = null;

        Log.d("SyncTaskInfoManager", "syncProcess>>>>>>>>");

        if (syncTasks.size() > 0) {

            if (indexOfUploading() == -1) {

                index = indexOfReady();

                if (index >= 0) {
                    musicWithSyncInfo = syncTasks.get(index);

                    // The timeout starts before the file is read, so the read time counts toward
                    // the five minutes.
                    startTimeout(musicWithSyncInfo.id);

                    if (executor.isShutdown()) {
                        executor = new ScheduledThreadPoolExecutor(1);
                    }
                    // The whole file is read into memory here, before scheduling. UploadTask
                    // finds the song's position again when it runs.
                    executor.schedule(new UploadTask(buildAsset(musicWithSyncInfo.url, musicWithSyncInfo.size), musicWithSyncInfo), 200, TimeUnit.MILLISECONDS);

                } else {
                    Log.d("SyncTaskInfoManager", "not exsit task!!!");
                    cancelTimeout();
                    if (hasQueued()) {

                        promoteNextQueued();
                        if (handler != null) {
                            handler.sendEmptyMessageDelayed(5, 500);
                        }
                    }
                }
            } else {

                Log.d("SyncTaskInfoManager", "exsit sync task, please wating...");

                m = syncTasks.size();

                // Another song is at 1005, so every 1004 entry is pushed back to 1006 to wait for
                // promoteNextQueued.
                for (int de = 0; de < m; de++) {

                    if (syncTasks.get(de).syncState == 1004) {

                        musicWithSyncInfo = new MusicWithSyncInfo();

                        musicWithSyncInfo = syncTasks.get(de);
                        musicWithSyncInfo.syncState = 1006;

                        syncTasks.set(de, musicWithSyncInfo);

                    }
                }
            }
        } else {
            Log.d("SyncTaskInfoManager", "no sync task!!!");
        }
    }

    /**
     * Reads the file at fn into memory and writes its MD5 as lowercase hex into the shared
     * md5Builder. When available() equals systotal, the file is read to its end. Otherwise it
     * reads max chunks of up to 4096 bytes, then one read of up to last bytes. Example: systotal
     * 10000 gives max 2 and last 1808.
     */
    private static Asset buildAsset(String fn, long systotal) {


        FileInputStream fis = null;
        BufferedInputStream bfis = null;
        ByteArrayOutputStream bos = null;


        try {

            fis = new FileInputStream(fn);
            bfis = new BufferedInputStream(fis);
            bos = new ByteArrayOutputStream();

            byte[] temp = new byte[4096];
            int tempLen = 0;
            int count = 0;
            int max = 0;
            int last = 0;
            boolean quick = true;

            MessageDigest md5 = MessageDigest.getInstance("MD5");
            Log.d("SyncTaskInfoManager", "available: " + fis.available() + " systotal: " + systotal);
            if (fis.available() != systotal) {
                quick = false;
            }

            if (quick) {
                while ((tempLen = bfis.read(temp)) != -1) {

                    md5.update(temp, 0, tempLen);

                    bos.write(temp, 0, tempLen);
                }
            } else {

                max = (int) (systotal / 4096);
                last = (int) (systotal % 4096);

                do {

                    if (-1 == (tempLen = bfis.read(temp, 0, 4096))) {
                        break;
                    }

                    md5.update(temp, 0, tempLen);

                    bos.write(temp, 0, tempLen);
                    count++;

                } while (count < max);

                //读取剩余的部分
                if (-1 != (tempLen = bfis.read(temp, 0, last))) {

                    md5.update(temp, 0, tempLen);
                    bos.write(temp, 0, tempLen);
                }

            }

            byte[] md = md5.digest();

            // The builder is static and cleared before each digest, so it holds the digest of the
            // latest buildAsset that got this far; UploadTask reads it when it runs.
            md5Builder.delete(0, md5Builder.length());

            for (int mo = 0; mo < md.length; mo++) {
                // Adding 0x100 and dropping the first character keeps a leading zero: byte 0x0a
                // gives 10a, then 0a, so each byte adds exactly two digits.
                md5Builder.append(Integer.toString((0xFF & md[mo]) + 0x100, 16).substring(1));
            }
            Log.d("SyncTaskInfoManager", "md5: " + md5Builder.toString());

        } catch (FileNotFoundException fne) {

            fne.printStackTrace();

        } catch (IOException ie) {
            ie.printStackTrace();

        } catch (Exception e) {
            // Errors are printed and not rethrown. Once the file has opened, whatever bytes were
            // read still become the asset.
            e.printStackTrace();
        } finally {
            try {
                if (bos != null) bos.close();
                if (bfis != null) bfis.close();
                if (fis != null) fis.close();
            } catch (IOException e) {
                //ignore
            }
        }

        // A file that can't be opened gives no asset; sendMediaToWear sends the song without one.
        if (bos == null) {
            return null;
        }
        Log.d("SyncTaskInfoManager", "byteStream: " + bos.toByteArray().length);
        // ByteArrayOutputStream.close has no effect, so its bytes can still be read after the
        // finally block.
        return Asset.createFromBytes(bos.toByteArray());
    }

    /**
     * Puts one data item at /mediasync/media_data through WatchApiClient's client. It carries
     * filename, artist, size and id, the asset and the md5, leaving out any part that is null. The
     * callback only logs whether the put succeeded. Synchronized on the manager, as
     * processSyncQueue is.
     */
    private synchronized void sendMediaToWear(Asset asset, MusicWithSyncInfo musicWithSyncInfo, String md5) {

        PutDataMapRequest putDataMapRequest;
        //Sync media to wear
        putDataMapRequest = PutDataMapRequest.create("/mediasync/media_data");

        if(musicWithSyncInfo != null){
            putDataMapRequest.getDataMap().putString("media.filename", musicWithSyncInfo.filename);
            putDataMapRequest.getDataMap().putString("media.artist", musicWithSyncInfo.artist);
            putDataMapRequest.getDataMap().putLong("media.size", musicWithSyncInfo.size);
            putDataMapRequest.getDataMap().putLong("media.id", musicWithSyncInfo.id);
        }else{
            Log.e("SyncTaskInfoManager", "asset is null");
        }
        if(asset != null){
            putDataMapRequest.getDataMap().putAsset("media.asset", asset);
        }else{
            Log.e("SyncTaskInfoManager", "asset is null");
        }
        if(md5 != null){
            putDataMapRequest.getDataMap().putString("media.md5", md5);
        }else{
            Log.e("SyncTaskInfoManager", "md5 is null");
        }

        Wearable.dataApi.putDataItem(WatchApiClient.getClient(), putDataMapRequest.asPutDataRequest())
                .setResultCallback(new ResultCallback<DataApi.DataResult>() {

                    @Override
                    public void onResult(DataApi.DataResult result) {
                        Log.e("SyncTaskInfoManager", "Sending media result status: " + result.getStatus().isSuccess());
                    }
                });
    }

    /**
     * Carries an asset built before scheduling together with the task object it was built for; the
     * executor runs it after the 200 ms delay.
     */
    private class UploadTask implements Runnable {

        private UploadTask(Asset asset, MusicWithSyncInfo musicWithSyncInfo) {
            this.asset = asset;
            this.musicWithSyncInfo = musicWithSyncInfo;
        }

        private MusicWithSyncInfo musicWithSyncInfo;
        private Asset asset;

        @Override
        public void run() {

            // Marks the task 1005 where it stands now, then sends it; a task removed during the
            // delay is not sent. It stays at 1005 until updateTaskStatus, refreshTasks or
            // submitTask changes or removes it.
            MusicWithSyncInfo musicWithSyncInfo = new MusicWithSyncInfo();

            musicWithSyncInfo = this.musicWithSyncInfo;
            int index = indexOfTask(musicWithSyncInfo.id);
            if (index < 0) {
                return;
            }
            musicWithSyncInfo.syncState = 1005;

            syncTasks.set(index, musicWithSyncInfo);
            // The md5 is taken from the static builder at run time, not from when the asset was
            // built.
            sendMediaToWear(asset, this.musicWithSyncInfo, md5Builder.toString());

        }

    }

}
