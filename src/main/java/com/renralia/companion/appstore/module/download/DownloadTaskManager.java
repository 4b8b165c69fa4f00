/*
 * Keeps an in-memory queue of app download entries and runs them one at a time through the APP
 * download service group. enqueueTask adds a new entry or re-queues an existing one, stores new
 * entries as LocalApp rows under the user list, then calls startNext, which starts the first
 * Waiting entry while no download is counted as active. The delegate receives the service
 * callbacks, reposts them through MessageBus and matches them to currentTask by the task id kept
 * in state. On a successful finish it moves the row to the channel list, may install the APK, and
 * starts the next entry. init must run before any task is queued.
 */
package com.renralia.companion.appstore.module.download;

import android.content.Context;
import android.text.TextUtils;

import com.renralia.companion.CompanionApplication;
import com.renralia.companion.appstore.core.listener.ItemListener;
import com.renralia.companion.appstore.core.messagemgr.MessageBus;
import com.renralia.companion.appstore.core.messagemgr.MessageID;
import com.renralia.companion.appstore.entity.DownloadEntry;
import com.renralia.companion.appstore.service.download.DownloadCache;
import com.renralia.companion.appstore.service.download.DownloadDelegate;
import com.renralia.companion.appstore.service.download.DownloadProxy;
import com.renralia.companion.appstore.service.download.DownloadService;
import com.renralia.companion.appstore.service.download.storage.DataFileStorage;
import com.renralia.companion.appstore.util.PackageUtil;
import com.renralia.companion.base.database.DaoSession;
import com.renralia.companion.base.database.InnerList;
import com.renralia.companion.base.database.LocalApp;

import java.io.File;
import java.util.ArrayList;

public class DownloadTaskManager {
    /**
     * Set by init to the caller's list object, so entries added or removed here also change that
     * list.
     */
    private ArrayList<DownloadEntry> tasks;
    /**
     * startNext starts a new download only while this is below 1, so the queue runs one task at a
     * time.
     */
    private int activeCount = 0;
    /**
     * List rows: new entries are stored under userId's list and are moved to channelId's list when
     * their download succeeds.
     */
    private InnerList channelId, userId;

    public DownloadTaskManager(Context context) {
        this.database = ((CompanionApplication) context.getApplicationContext()).getDatabase();
    }

    private DaoSession database;
    /**
     * Entry whose download was last started. Delegate callbacks whose task id differs from its
     * state are ignored, and stopTask clears it.
     */
    private DownloadEntry currentTask;

    /**
     * Each handler reposts its work as a MessageBus task, so entries and listeners are updated
     * inside that task rather than directly in the service callback.
     */
    private DownloadDelegate delegate = new DownloadDelegate() {

        @Override
        public final void onStart(final int state, String filePath,
                            String cacheDir, int threadCount, int totalSize) {
            MessageBus.getInstance().post(new MessageBus.MessageTask() {
                @Override
                public void run() {
                    // Drops callbacks for any download other than the current one, such as a late
                    // event from a stopped task.
                    if (currentTask == null || currentTask.state != state) {
                        return;
                    }
                    currentTask.downloadState = DownloadState.Downloading;
                    notifyTaskChanged(currentTask);
                }

            });

        }

        @Override
        public final void onProgress(final int state, final int total, final int now, final float progressRatio) {
            MessageBus.getInstance().post(new MessageBus.MessageTask() {
                @Override
                public void run() {
                    if (currentTask == null || currentTask.state != state) {
                        return;
                    }
                    // When the total size is still unknown the fields are left alone, but
                    // listeners are still notified. retryCount gets the whole percent and
                    // downloadPercent the raw byte count: 250 of 1000 bytes gives retryCount 25
                    // and downloadPercent 250.
                    if (total != 0) {
                        currentTask.retryCount = (int) (now * 100.0f / total);
                        currentTask.size = total;
                        currentTask.downloadPercent = now;
                        currentTask.progressRatio = progressRatio;
                    }
                    notifyTaskProgress(currentTask);
                }

            });
        }

        @Override
        public final void onFinish(final int state, final ErrorCode errorCode, String fileName) {
            MessageBus.getInstance().post(new MessageBus.MessageTask() {
                @Override
                public void run() {
                    if (currentTask == null || currentTask.state != state) {
                        return;
                    }
                    if (errorCode == ErrorCode.SUCCESS) {
                        currentTask.downloadState = DownloadState.Finished;
                        // A successful download of an entry still in the user list moves its row
                        // to the channel list and saves it.
                        if (currentTask.database.getListId().intValue() == userId.getId().intValue()) {
                            currentTask.database.setListId(channelId.getId().intValue());
                            database.getLocalAppDao().update(currentTask.database);
                        }
                        // Entries queued through addTask have selected false and are installed
                        // from their APK path. forceAddTask sets selected true, which skips this
                        // install.
                        if (!currentTask.selected) {
                            PackageUtil.installApk(new File(currentTask.appName));
                        }
                    } else {
                        currentTask.downloadState = DownloadState.Failed;
                    }
                    // Frees the active slot on both success and failure before startNext picks the
                    // next Waiting entry.
                    activeCount--;
                    notifyTaskChanged(currentTask);
                    startNext();

                }

            });

        }

    };


    /**
     * Supplies the task list and the two list rows. This must run before enqueueTask, which adds
     * to tasks and reads userId.
     */
    public final void init(ArrayList<DownloadEntry> my_tasks, InnerList cId, InnerList uId) {

        tasks = my_tasks;

        channelId = cId;
        userId = uId;
    }


    /**
     * The info summary serves as the queue key. Returns null for an unset or empty list, or when
     * nothing matches.
     */
    public DownloadEntry findTask(final String summary) {
        if (tasks == null || tasks.size() <= 0) {
            return null;
        }

        for (DownloadEntry entry : tasks) {

            if (entry.info.getSummary().equals(summary)) {
                return entry;
            }
        }
        return null;
    }


    /**
     * Starts the first Waiting entry in list order, and only when no download is counted as
     * active.
     */
    private void startNext() {
        if (activeCount < 1) {
            for (DownloadEntry entry : tasks) {
                if (entry.downloadState == DownloadState.Waiting) {
                    startTask(entry);
                    activeCount++;
                    break;
                }
            }
        }
    }

    private void startTask(DownloadEntry task) {

        // The id returned by the service is stored in state, and the delegate and stopTask compare
        // it against currentTask.
        task.state = DownloadService.getService(DownloadProxy.DownGroup.APP).startDownload(task.info.getIconUrl(), task.appName, DownloadProxy.DownType.FILE, delegate, null);
        currentTask = task;
        currentTask.downloadState = DownloadState.Downloading;
        notifyTaskChanged(currentTask);
    }

    /**
     * Cancels only when this entry is the current one and is Downloading; otherwise the service
     * and the counters are left untouched.
     */
    private void stopTask(DownloadEntry task) {
        if (currentTask != null
                && task.state == currentTask.state
                && task.downloadState == DownloadState.Downloading) {
            DownloadService.stopDownload(task.state);
            activeCount--;
            currentTask = null;
        }

    }


    /**
     * Removes the entry from the queue, deletes its database row and cache data, and stops it if
     * it is the running download. Its state is then reset to null before the next Waiting entry
     * starts. Always returns true.
     */
    public final boolean removeTask(DownloadEntry task) {


        tasks.remove(task);
        database.getLocalAppDao().delete(task.database);
        deleteCacheFile(task.appName);
        updateActiveCount(0);
        stopTask(task);
        task.downloadState = null;
        task.retryCount = 0;

        notifyTaskChanged(task);

        startNext();

        return true;

    }

    public void deleteCacheFile(String appName) {
        if (!TextUtils.isEmpty(appName))
            DownloadCache.deleteCache(DataFileStorage.toDataFileName(appName));
    }

    /**
     * Queues a task whose APK will be installed automatically once it finishes.
     */
    public final int addTask(DownloadEntry newTask) {

        newTask.selected = false;
        return enqueueTask(newTask);

    }

    /**
     * 添加下载任务；已存在且不在下载或等待中的任务重新进入等待队列
     */
    public final int enqueueTask(DownloadEntry newTask) {

        // Returns 0 on every path.
        DownloadEntry task = findTask(newTask.info.getSummary());

        int return_flag = 0;
        // An entry that is already Downloading or Waiting is left as it is.
        if (task != null
                && (task.downloadState == DownloadState.Downloading
                || task.downloadState == DownloadState.Waiting)) {
            return return_flag;
        }
        if (task != null
                && task.downloadState != DownloadState.Downloading
                && task.downloadState != DownloadState.Waiting) {
            // An existing Failed or null-state entry goes back to Waiting. A Finished entry keeps
            // its state, so startNext will not run it again.
            if (task.downloadState != DownloadState.Finished) {
                task.downloadState = DownloadState.Waiting;

            }

            notifyTaskChanged(task);
            startNext();

        } else {


            // A new entry gets its APK path. Any file already at that path is deleted, and the
            // entry is queued as Waiting.
            newTask.appName = DownloadEntry.buildApkPath(newTask.info.getApkPath(), newTask.info.getFilePath());

            File file = new File(newTask.appName);
            if (file.exists()) file.delete();
            newTask.downloadState = DownloadState.Waiting;
            tasks.add(newTask);

            // The row is stored under the user list and then reloaded by its generated id. This
            // gives the entry the persisted LocalApp that onFinish later updates.
            LocalApp localApp = DownloadEntry.toDatabase(newTask.info);
            localApp.setListId(userId.getId().intValue());
            long id = database.getLocalAppDao().insert(localApp);
            newTask.database = database.getLocalAppDao().load(id);


            notifyTaskChanged(newTask);
            startNext();


            updateActiveCount(1);

        }
        return return_flag;

    }

    /**
     * Queues the task with selected true, which makes onFinish skip the automatic install.
     */
    public final void forceAddTask(DownloadEntry task) {
        task.selected = true;
        enqueueTask(task);
    }


    private void updateActiveCount(final int count) {

        MessageBus.getInstance().post(MessageID.OBSERVER_DOWNLOAD, new MessageBus.MessageCallback<ItemListener>() {
            @Override
            public void onNotify() {
                listener.onCountChanged(1);
            }
        });
    }


    private void notifyTaskChanged(final DownloadEntry task) {

        MessageBus.getInstance().post(MessageID.OBSERVER_DOWNLOAD, new MessageBus.MessageCallback<ItemListener>() {
            @Override
            public void onNotify() {
                listener.onItemAdded(task);
            }
        });
    }


    private void notifyTaskProgress(final DownloadEntry task) {
        MessageBus.getInstance().post(MessageID.OBSERVER_DOWNLOAD, new MessageBus.MessageCallback<ItemListener>() {
            @Override
            public void onNotify() {
                listener.onItemRemoved(task);
            }
        });
    }
}
