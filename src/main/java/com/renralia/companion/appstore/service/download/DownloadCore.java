/*
 * Runs at most one download at a time as a step machine on the thread of the given message
 * handler. startTask picks the first step, and runSteps executes steps until one returns WAITING.
 * REALDOWNLOAD starts an HttpTask and waits; the listener callbacks onStart, onFinish and onError
 * then set the next step and call runSteps again. Each onProgress records the byte count in a
 * cache file, and a 500 ms timer on the same looper samples that count to compute speed. Results
 * reach the task's delegate through MessageBus, and AUTOSTOP informs the stop listener and clears
 * per-task state so that the next startTask is accepted.
 */
package com.renralia.companion.appstore.service.download;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.renralia.companion.CompanionApplication;
import com.renralia.companion.appstore.core.messagemgr.MessageBus;
import com.renralia.companion.appstore.core.messagemgr.MessageBus.MessageTask;
import com.renralia.companion.appstore.core.messagemgr.ThreadMessageHandler;
import com.renralia.companion.appstore.service.download.DownloadDelegate.ErrorCode;
import com.renralia.companion.appstore.service.download.storage.StorageFactory;
import com.renralia.companion.appstore.util.AssertUtils;
import com.renralia.companion.appstore.util.FileUtils;
import com.renralia.companion.appstore.util.SdcardUtils;
import com.renralia.companion.appstore.util.StreamUtils;
import com.renralia.watch.common.NetworkUtils;

import java.io.File;
import java.io.FileInputStream;
import java.net.MalformedURLException;

/**
 * @brief 下载的核心操作。在单线程中执行，任务参数，下载过程中的事件响应，回调，定时器。
 * 只暴露了启动和停止方法。
 */
public final class DownloadCore implements DownloadListener {
    /**
     * Prefixed with the id passed to the constructor, so logs from several cores can be told
     * apart.
     */
    private String logTag = "DownloadCore";
    // 支持最多一个任务在下载
    private DownloadTask task;
    // 当前任务对应的http
    private HttpTask currentHttp;
    // 当前任务对应的缓存文件
    private File tempFile;
    //已下载的字节
    private int downloadedSize;
    // 已重试次数
    private int retryTimes;
    // 错误信息
    private ErrorCode errorCode;
    // 上一次状态
    private DownloadStep lastStep;
    // 当前状态
    private DownloadStep step;
    /**
     * Its looper fixes the single thread on which every step and callback must run; HttpTask also
     * posts its events to this handler.
     */
    private ThreadMessageHandler messageManager;
    /**
     * Id of that looper's thread, checked by the assertions in the entry points and callbacks.
     */
    private long threadId;
    /**
     * Uses the same looper as messageManager, so updateSpeed reads downloadedSize and task on the
     * download thread without locking; message what=1 is the only timer tick.
     */
    private Handler timerHandler;
    /**
     * Fallback target for notifications when the task supplies no handler of its own.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single instance is refilled by with() on every timer tick and then posted.
     */
    private ProgressTask progressTask = new ProgressTask();
    private TaskStoppedListener stopListener;
    /**
     * Ring buffer of downloadedSize taken at five consecutive ticks; the slot at sampleIndex is
     * the oldest.
     */
    private int[] speedSamples = new int[5];
    private int sampleIndex;
    /**
     * Total reported by the last onStart, passed along with every progress notification.
     */
    private int totalSize;

    protected DownloadCore(ThreadMessageHandler msgManager,
                           TaskStoppedListener stopListener,
                           String id) {
        messageManager = msgManager;
        // Records the looper's thread instead of the caller's thread, because startTask and
        // stopTask must then run on that looper.
        threadId = messageManager.getHandler().getLooper().getThread().getId();
        this.stopListener = stopListener;

        if (!TextUtils.isEmpty(id)) {
            this.logTag = id + "_" + this.logTag;
        }

        timerHandler = new Handler(messageManager.getHandler().getLooper()) {
            @Override
            public void handleMessage(Message message) {
                updateSpeed();
                // Re-arms itself, so the tick repeats every 500 ms until resetState or a retry
                // removes message 1.
                sendEmptyMessageDelayed(1, 500);
            }
        };
    }

    /**
     * @brief 启动任务
     */
    protected void startTask(DownloadTask task) {
        // 线程id判断
        AssertUtils.assertTrue(Thread.currentThread().getId() == threadId, "class-DownloadCore|method-start|thread id !=");
        // A second start is only valid after stopTask or AUTOSTOP has nulled task through
        // resetState.
        AssertUtils.assertTrue(this.task == null, "class-DownloadCore|method-start|没stop就sart");

        Log.i(logTag, "start");
        this.task = task;
        this.task.running = true;

        if (this.task.storage == null) {
            // A storage is created from downloadType only when the caller did not supply one.
            this.task.storage = StorageFactory.create(this.task.downloadType);
        }

        if (!SdcardUtils.isSdcardMounted()) {
            setError(ErrorCode.NO_SDCARD);
            // With no sdcard, runSteps goes directly to the failure notification and AUTOSTOP.
            step = DownloadStep.FAILED;
        } else if (this.task.url != null) {
            Log.i(logTag, "start:" + this.task.url);
            if (TextUtils.isEmpty(this.task.filePath)) {
                // The temporary download path defaults to the storage's data path.
                this.task.filePath = this.task.storage.getDataPath(this.task);
            }
            step = DownloadStep.REALDOWNLOAD;
        } else {
            AssertUtils.assertTrue(false, "class-DownloadCore|method-start|url == null");
        }
        // A new task starts with a fresh retry budget, which onError spends.
        retryTimes = 0;

        runSteps();
    }

    /**
     * 停止下载
     */
    protected void stopTask() {
        // 线程id判断
        AssertUtils.assertTrue(Thread.currentThread().getId() == threadId, "class-DownloadCore|method-stop|thread id !=");

        Log.i(logTag, "stop");
        resetState();
    }

    private void resetState() {
        // Stops the speed timer before task is nulled, because updateSpeed dereferences task.
        timerHandler.removeMessages(1);

        if (currentHttp != null) {
            // Stops any running transfer, so no further callbacks arrive for a task that has been
            // dropped.
            currentHttp.stop();
            currentHttp = null;
        }
        if (task != null) {
            task.running = false;
            task = null;
        }
        tempFile = null;

        setError(ErrorCode.SUCCESS);
        totalSize = 0;
        downloadedSize = 0;
        step = DownloadStep.WAITING;
    }

    private void runSteps() {
        // Executes synchronous steps back to back; the loop ends only when a step returns WAITING,
        // meaning an HttpTask event or a new startTask must resume it.
        DownloadStep nextStep = DownloadStep.WAITING;

        while (true) {
            nextStep = runCurrentStep();

            if (nextStep == DownloadStep.WAITING) {
                break;
            } else {
                step = nextStep;
            }
        }
    }

    private DownloadStep runCurrentStep() {
        DownloadStep nextStep = DownloadStep.WAITING;

        // Logs only changes of step, so repeated runs of the same step are not logged twice.
        if (lastStep != step) {
            Log.i(logTag, "Step " + step);
            lastStep = step;
        }

        switch (step) {
            case REALDOWNLOAD:
                nextStep = stepDownload();
                break;
            case DOWNFINISH:
                nextStep = stepFinish();
                break;
            case NOTIFYSUCCESS:
                nextStep = stepNotifySuccess();
                break;
            case FAILED:
                nextStep = stepNotifyFailure();
                break;
            case AUTOSTOP:
                nextStep = stepAutoStop();
                break;
            default:
                AssertUtils.assertTrue(false, "class-DownloadCore|method-processStep|switch default");
                // An unexpected step such as FIND_FINISHED_FILE ends in AUTOSTOP, so the loop
                // still terminates.
                nextStep = DownloadStep.AUTOSTOP;
                break;
        }

        return nextStep;
    }

    private DownloadStep stepDownload() {
        DownloadStep nextStep = DownloadStep.WAITING;
        if (!NetworkUtils.isNetworkAvailable(CompanionApplication.getInstance())) {
            setError(ErrorCode.NO_NET);
            nextStep = DownloadStep.FAILED;
        } else {
            int size = 0;
            // Resume check: a leftover cache file supplies the byte offset to continue from.
            tempFile = DownloadCache.findCacheFile(task.filePath);
            if (tempFile != null) {
                //找到残留缓存且已下载完整就直接进行下一步
                downloadedSize = size = DownloadCache.readSavedSize(tempFile);
                // If the saved size equals the saved total, for example 500000 of 500000, the file
                // is already complete and no request is made.
                if (size > 0 && size == DownloadCache.getSavedTotalSize(task.filePath)) {
                    return DownloadStep.DOWNFINISH;
                }
            }
            final String dir = FileUtils.getParentDir(task.filePath);
            // 目标目录不存在自动创建
            if (!FileUtils.fileExists(dir)) {
                FileUtils.makeDirs(dir);
            }

            // Refuses to connect when less than 1048576 bytes (1 MiB) are free on the sdcard.
            if (isSpaceBelow(1048576L)) {
                setError(ErrorCode.NOSPACE);
                nextStep = DownloadStep.FAILED;
            } else {
                try {
                    // size is passed as the starting offset, which is 0 when no cache file was
                    // found.
                    currentHttp = new HttpTask(CompanionApplication.getInstance(), task.url, task.filePath, size, this);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    setError(ErrorCode.OTHERS);
                    return DownloadStep.FAILED;
                }
                currentHttp.setHandler(messageManager.getHandler());
                currentHttp.execute(new String[0]);
                // The loop stops here; onStart, onFinish or onError continue the task.
                nextStep = DownloadStep.WAITING;
            }
        }
        return nextStep;
    }

    private DownloadStep stepFinish() {
        DownloadStep nextStep = DownloadStep.WAITING;
        // The storage decides the final location; its parent directory is created before the
        // existence check.
        task.finalPath = task.storage.getName(task);
        String dir = FileUtils.getParentDir(task.finalPath);
        if (!FileUtils.fileExists(dir)) {
            FileUtils.makeDirs(dir);
        }

        if (!task.storage.exists(task)) {
            setError(ErrorCode.IO_ERROR);
            nextStep = DownloadStep.FAILED;
        } else {
            nextStep = DownloadStep.NOTIFYSUCCESS;
        }
        return nextStep;
    }

    private DownloadStep stepNotifySuccess() {
        if (task.delegate != null) {
            // Captured because AUTOSTOP nulls task right after this step, before the posted
            // notification runs on its handler.
            final DownloadTask snapshot = task;

            postNotification(new MessageTask() {
                @Override
                public void run() {
                    try {
                        snapshot.delegate.onCompleteCode(snapshot.taskId, ErrorCode.SUCCESS.ordinal(), snapshot.finalPath);
                    } catch (Throwable e) {
                        Log.e(logTag, AssertUtils.getStackTraceText(e));
                    }
                }
            });
        }

        return DownloadStep.AUTOSTOP;
    }

    private DownloadStep stepNotifyFailure() {
        // An IO error with under 16384 bytes free is reported as NOSPACE.
        if (errorCode == ErrorCode.IO_ERROR && isSpaceBelow(16384L)) {
            errorCode = ErrorCode.NOSPACE;
        }
        // Ensures that a failure is never reported with the SUCCESS code, for example after a
        // failure reached without setError.
        if (errorCode == ErrorCode.SUCCESS) {
            errorCode = ErrorCode.OTHERS;
        }

        if (task != null && task.delegate != null) {
            final DownloadTask snapshot = task;
            // Captures the code as well, since resetState resets errorCode to SUCCESS before the
            // callback runs.
            final ErrorCode error = errorCode;
            postNotification(new MessageTask() {
                @Override
                public void run() {
                    try {
                        snapshot.delegate.onCompleteCode(snapshot.taskId, error.ordinal(), null);
                    } catch (Throwable e) {
                        Log.e(logTag, AssertUtils.getStackTraceText(e));
                    }
                }
            });
        }

        return DownloadStep.AUTOSTOP;
    }

    private DownloadStep stepAutoStop() {
        // Called before resetState so the listener still receives the finished task object.
        stopListener.onStopped(task);

        resetState();
        // resetState has already set step to WAITING; returning WAITING also ends runSteps.
        return DownloadStep.WAITING;
    }

    /**
     * 定义了任务从开始下载到完成、失败的各个步骤。
     * Http的onProgress实时存储当前已下载的字节到缓存。
     * onError()进行重试以及步骤的处理
     * 每个步骤都不阻塞，完成再切换下一步
     */
    private enum DownloadStep {
        /**
         * 当前未处理
         */
        FIND_FINISHED_FILE,
        /**
         * 开始下载 创建HttpTask，启动下载，设定状态为等待
         */
        REALDOWNLOAD,
        /**
         * 下载完成，确定最终存放路径并检查文件
         */
        DOWNFINISH,
        /**
         * 通知回调下载成功，并设定状态为AUTOSTOP
         */
        NOTIFYSUCCESS,
        /**
         * 下载失败
         */
        FAILED,
        /**
         * 下载等待中
         */
        WAITING,
        /**
         * 通知任务已停止并重置状态
         */
        AUTOSTOP
    }

    /**
     * @brief 任务停止后回调
     */
    public interface TaskStoppedListener {
        /**
         * Invoked on the download thread from AUTOSTOP, after the success or failure notification
         * has been posted.
         */
        void onStopped(DownloadTask task);
    }

    /**
     * 读取文件开头最多50字节，根据关键字判断服务器返回的数据是否为文件,若内容包含html,http,style等字符串，说明数据不是文件。
     */
    private boolean isContentValid() {
        try {
            FileInputStream input = new FileInputStream(new File(task.filePath));
            try {
                int avail = input.available();
                // Reads at most 50 bytes; a shorter file is read only as far as available()
                // reports.
                int readCount = Math.min(avail, 50);
                final CharSequence builder = StreamUtils.readString(input, readCount);
                String content = builder.toString();
                if (content.indexOf("html") != -1
                        || content.indexOf("http") != -1) {
                    return false;
                }
                if (content.indexOf("style") != -1) {
                    return false;
                }
            } finally {
                input.close();
            }
        } catch (Throwable e) {
        }
        // Any exception while opening or reading is swallowed, and the file then counts as valid.
        return true;
    }

    /*******************************************************
     * 下面的方法在HttpTask中触发,必须是在Handler中运行。
     * 也就是当HttpTask中提供的Handler即在单线程中运行
     *******************************************************/

    @Override
    public void onStart(HttpTask http, int totalSize) {
        AssertUtils.assertTrue(Thread.currentThread().getId() == threadId, "class-DownloadCore|method-startDownload|thread id !=");
        AssertUtils.assertTrue(currentHttp != null, "class-DownloadCore|method-startDownload|currentHttp == null");
        if (task == null) {
            // A start event with no task is turned into a failure so that the step machine still
            // ends in AUTOSTOP.
            AssertUtils.assertTrue(false, "step=" + step + ",http=" + (currentHttp == null ? "null" : currentHttp) + ",retry=" + retryTimes + ",timer=" + timerHandler.hasMessages(1));
            setError(ErrorCode.OTHERS);
            step = DownloadStep.FAILED;
            runSteps();
        } else {
            Log.i(logTag, "down start");

            // Compares free space with the whole total size, even when part of the file already
            // exists.
            if (isSpaceBelow(totalSize)) {
                setError(ErrorCode.NOSPACE);
                step = DownloadStep.FAILED;
                runSteps();
            } else {
                if (tempFile == null || !tempFile.exists()) {
                    // Creates the cache file only when the resume check found none, so resumed
                    // progress is kept.
                    tempFile = DownloadCache.createCacheFile(task.filePath, task.downloadType, totalSize);
                }
                if (task.delegate != null) {
                    // notifyProgress sets errorNotified, so across retries the delegate's onStart
                    // runs only once per task.
                    notifyProgress(totalSize, downloadedSize);
                }

                this.totalSize = totalSize;
                // Arms the speed timer and clears the samples; onError removes the timer before a
                // retry, and the next onStart arms it again.
                timerHandler.sendEmptyMessageDelayed(1, 500);
                for (int i = 0; i < 5; ++i) {
                    speedSamples[i] = 0;
                }
                sampleIndex = 0;
            }
        }
    }

    /**
     * 定时器每500毫秒调用，根据最近5次采样计算下载速度(KB/s)并回调进度
     */
    public void updateSpeed() {
        if (task.delegate != null) {
            speedSamples[sampleIndex] = downloadedSize;
            ++sampleIndex;
            if (sampleIndex >= 5) {
                sampleIndex = 0;
            }

            // Subtracts the oldest sample from the current count and scales by 2/5/1024; a gain of
            // 10240 bytes gives 10240*2/5/1024 = 4.0. Until five ticks have passed, the slots
            // still hold 0, so the whole downloaded count is included.
            float speed = (downloadedSize - speedSamples[sampleIndex]) * 2.0f / 5.0f / 1024;
            speed = speed < 0 ? 0.0f : speed;
            postNotification(progressTask.with(task, totalSize, downloadedSize, speed));
        }
    }

    @Override
    public void onProgress(HttpTask http) {
        // Persists the count before updating the field, so a later resume can start from the
        // stored offset.
        DownloadCache.writeCacheInfo(tempFile, task.downloadType, (int) http.getDownloadedSize());
        downloadedSize = (int) http.getDownloadedSize();
    }

    @Override
    public void onFinish(HttpTask http) {
        AssertUtils.assertTrue(Thread.currentThread().getId() == threadId, "class-DownloadCore|method-finishDownload|thead id !=");
        AssertUtils.assertTrue(currentHttp != null, "class-DownloadCore|method-finishDownload|currentHttp == null");

        Log.i(logTag, "down finish");
        // A body whose first bytes contain html, http or style is treated as a server page rather
        // than the file.
        if (!isContentValid()) {
            //下载的文件有问题，删除文件后按出错处理
            FileUtils.deleteRecursively(task.filePath);
            // currentHttp is still set here, so the assertion in onError holds; the bad download
            // then uses the normal retry path.
            onError(null, null);
        } else {
            // Cleared before DOWNFINISH so that a later resetState does not stop a finished
            // transfer.
            currentHttp = null;
            step = DownloadStep.DOWNFINISH;
            runSteps();
        }
    }

    @Override
    public void onError(HttpTask http, Throwable e) {
        AssertUtils.assertTrue(Thread.currentThread().getId() == threadId, "class-DownloadCore|method-errorDownload|thread id !=");
        AssertUtils.assertTrue(currentHttp != null, "class-DownloadCore|method-errorDownload|currentHttp != null");

        currentHttp = null;

        boolean isSpaceBelow = isSpaceBelow(16384L);
        // retryTimes starts at 0, so the first two errors retry (0→1, 1→2) and the third fails
        // with NET_ERROR, giving three attempts in all.
        if (isSpaceBelow || retryTimes >= 2) {
            if (isSpaceBelow) {
                setError(ErrorCode.NOSPACE);
            } else {
                setError(ErrorCode.NET_ERROR);
            }
            step = DownloadStep.FAILED;
        } else {
            // Stops the tick while no transfer is running; REALDOWNLOAD starts a new HttpTask from
            // the cached offset.
            timerHandler.removeMessages(1);
            ++retryTimes;
            Log.i(logTag, "retry," + "retryTimes=" + retryTimes);
            step = DownloadStep.REALDOWNLOAD;
        }

        runSteps();
    }


    @Override
    public void onCancel(HttpTask http) {
    }

    /************************
     * helpers
     ************************/
    private void notifyProgress(final int total, final int downloaded) {
        // errorNotified is set even when there is no delegate, and once set it suppresses later
        // start notifications.
        if (!task.errorNotified && task.delegate != null) {
            final DownloadTask snapshot = task;
            postNotification(new MessageTask() {
                @Override
                public void run() {
                    try {
                        snapshot.delegate.onStart(snapshot.taskId, snapshot.url, snapshot.filePath, total, downloaded);
                    } catch (Throwable e) {
                        Log.e(logTag, AssertUtils.getStackTraceText(e));
                    }
                }
            });
        }
        task.errorNotified = true;
    }

    private void postNotification(MessageTask message) {
        // Delivers callbacks on the task's own handler when it has one, otherwise on the main
        // thread; task must be non-null here.
        MessageBus.getInstance().post(task.handler == null ? mainHandler : task.handler, message);
    }

    private boolean isSpaceBelow(long threshold) {
        long available = FileUtils.getSdcardUsableSpace();
        // Compares usable sdcard space in bytes with the threshold: 1 MiB before connecting, 16
        // KiB after an error, or the total size at onStart.
        return (available < threshold);
    }

    /**
     * Only records the code; steps decide separately whether to move to FAILED.
     */
    private void setError(ErrorCode code) {
        errorCode = code;
        Log.w(logTag, "down failed,err=" + code);
    }

    /*************************
     * 回调，刷新速度
     *************************/
    final static class ProgressTask extends MessageTask {

        DownloadTask task;
        int total;
        int downloaded;
        float speed;

        /**
         * Returns this so the filled instance can be passed directly to postNotification.
         */
        public ProgressTask with(DownloadTask task, int total, int downloaded, float speed) {
            this.task = task;
            this.total = total;
            this.downloaded = downloaded;
            this.speed = speed;
            return this;
        }

        @Override
        public void run() {
            try {
                task.delegate.onProgress(task.taskId, total, downloaded, speed);
            } catch (Throwable e) {
                Log.e("DownloadCore", AssertUtils.getStackTraceText(e));
            }
        }
    }
}
