/*
 * Checks a list of installed entries against the server one package at a time and collects those
 * with a newer server version. The entries are pushed onto a stack, so they are processed in
 * reverse list order. Each request is for the entry on top, and both the success and error
 * callbacks pop it in a MessageBus task before calling loadNext, so only one request is
 * outstanding. When the stack empties, submitDownloads acts only if update notifications are
 * enabled and some entry was found outdated. It then notifies when that list changed since it was
 * last saved, and with wifi auto-update on it queues entries that have no download state.
 */
package com.renralia.companion.appstore.module.loader;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.renralia.companion.appstore.core.messagemgr.MessageBus;
import com.renralia.companion.appstore.entity.AppInfo;
import com.renralia.companion.appstore.entity.DownloadEntry;
import com.renralia.companion.appstore.list.AppListAdapter;
import com.renralia.companion.appstore.module.download.DownloadTaskManager;
import com.renralia.companion.appstore.module.request.AppRequestManager;
import com.renralia.companion.appstore.module.request.RequestController;
import com.renralia.companion.appstore.util.UpdatePrefs;
import com.renralia.companion.notification.NotificationHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class DownloadQueueLoader extends RequestController implements Response.ErrorListener, AppRequestManager.AppListCallback {

    private DownloadTaskManager downloader;
    /**
     * Holds the entries found outdated; filled by onAppsLoaded and read by submitDownloads.
     */
    private ArrayList<DownloadEntry> installed = new ArrayList<>();
    private Stack<DownloadEntry> pending = new Stack<>();

    public DownloadQueueLoader(DownloadTaskManager downloader, int requestCode, List<DownloadEntry> apps, AppListAdapter poster) {
        super(requestCode, poster);
        for (DownloadEntry entry : apps) {
            this.pending.push(entry);
        }
        this.downloader = downloader;
    }

    @Override
    public void onAppsLoaded(final List<AppInfo> apps) {
        MessageBus.getInstance().post(new MessageBus.MessageTask() {
            @Override
            public void run() {
                // The popped entry is the one whose package was requested, because loadNext always
                // asks for the top of the stack.
                DownloadEntry app = pending.pop();
                if (apps != null && apps.size() > 0) {
                    // An app the adapter doesn't know yet is only registered, not compared.
                    if (poster.getApp(apps.get(0).getSummary()) == null) {
                        DownloadEntry newEntry = new DownloadEntry(apps.get(0));
                        poster.putApp(newEntry);
                    } else {
                        DownloadEntry newEntry = createEventSource().convert(apps.get(0));
                        // For example, a local versionCode of 5 against a server getProgress of 6
                        // sets flag 4, notifies the adapter and queues the entry for the
                        // notification.
                        if (app.versionCode < apps.get(0).getProgress()) {
                            // newer version available on the server
                            newEntry.flag = 4;
                            poster.notifyAppChanged(newEntry);
                            installed.add(newEntry);
                        }
                    }
                }
                loadNext();
            }
        });
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        MessageBus.getInstance().post(new MessageBus.MessageTask() {
            @Override
            public void run() {
                pending.pop();
                loadNext();
            }
        });
    }

    public void start() {
        loadNext();
    }

    private void loadNext() {
        if (pending.isEmpty()) {
            submitDownloads();
        } else {
            AppRequestManager.fetchAppDetail(pending.peek().packageName, null, this, this);
        }
    }

    public void submitDownloads() {
        if (UpdatePrefs.getInstance().isEnableUpdateNotify() && installed.size() > 0) {
            if (UpdatePrefs.getInstance().hasAppListChanged(installed)) {
                NotificationHelper.showAppUpdateNotification(installed);
                UpdatePrefs.getInstance().saveAppNotifyKey(installed);
            }
            if (UpdatePrefs.getInstance().isWifiAutoUpdate()) {
                for (DownloadEntry entry : installed) {
                    if (entry.downloadState == null) {
                        downloader.forceAddTask(entry);
                    }
                }
            }
        }
    }
}
