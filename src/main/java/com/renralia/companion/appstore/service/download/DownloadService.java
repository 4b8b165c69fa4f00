/*
 * Runs downloads through one DownloadCore per DownGroup, with all core work posted to the shared
 * message handler's thread. getService creates each group's service lazily. startDownload numbers
 * a task, then posts it to become the service's running task. stopDownload finds a task by id
 * across all services on that same thread, and onStopped is the core's report that a task ended.
 * setMessageHandler must run before the first getService, since each new core is built with the
 * handler present at that moment.
 */
package com.renralia.companion.appstore.service.download;

import android.os.Handler;

import com.renralia.companion.appstore.core.messagemgr.MessageBus;
import com.renralia.companion.appstore.core.messagemgr.ThreadMessageHandler;

import java.util.EnumMap;

/**
 * @brief 下载服务. One DownloadCore per download group; tasks start and stop on the thread of the
 * message handler set with setMessageHandler.
 */
public final class DownloadService implements DownloadCore.TaskStoppedListener {
    private static ThreadMessageHandler messageHandler;
    /**
     * One service per group, created on its first request under the class lock.
     */
    private static final EnumMap<DownloadProxy.DownGroup, DownloadService> services =
            new EnumMap<DownloadProxy.DownGroup, DownloadService>(DownloadProxy.DownGroup.class);
    /**
     * Shared by all groups and incremented under the class lock, so task ids are unique across
     * services; the first id is 1.
     */
    private static int lastTaskId = 0;

    private final DownloadCore core;
    // The task the core runs; read and written on the handler's thread only.
    private DownloadTask running;

    public static void setMessageHandler(ThreadMessageHandler handler) {
        messageHandler = handler;
        DownloadCache.setMessageSource(handler);
    }

    public static synchronized DownloadService getService(DownloadProxy.DownGroup group) {
        DownloadService service = services.get(group);
        if (service == null) {
            service = new DownloadService(group);
            services.put(group, service);
        }
        return service;
    }

    private DownloadService(DownloadProxy.DownGroup group) {
        core = new DownloadCore(messageHandler, this, group.name());
    }

    /**
     * Starts downloading url to finalPath; the core works in the data file beside it. Returns the
     * task id, which the delegate's callbacks carry.
     */
    public int startDownload(String url, String finalPath, DownloadProxy.DownType type,
                             DownloadDelegate delegate, Handler handler) {
        final DownloadTask task = new DownloadTask();
        synchronized (DownloadService.class) {
            task.taskId = ++lastTaskId;
        }
        task.url = url;
        task.finalPath = finalPath;
        task.filePath = "";
        task.downloadType = type;
        task.delegate = delegate;
        task.handler = handler;
        // Setting running and starting the task both happen on the handler's thread, the only
        // thread that touches running.
        MessageBus.getInstance().post(messageHandler.getHandler(), new MessageBus.MessageTask() {
            @Override
            public void run() {
                running = task;
                core.startTask(task);
            }
        });
        return task.taskId;
    }

    public static void stopDownload(final int taskId) {
        MessageBus.getInstance().post(messageHandler.getHandler(), new MessageBus.MessageTask() {
            @Override
            public void run() {
                for (DownloadService service : services.values()) {
                    if (service.running != null && service.running.taskId == taskId) {
                        // Matching by id means a stale id, for a task already ended or replaced,
                        // leaves every service untouched.
                        service.running = null;
                        service.core.stopTask();
                    }
                }
            }
        });
    }

    @Override
    public void onStopped(DownloadTask task) {
        // Only the matching task clears running, so a late report for an earlier task leaves a
        // newer running task in place.
        if (running == task) {
            running = null;
        }
    }
}
