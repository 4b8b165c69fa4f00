/*
 * Builds a list of installed non-system apps whose com.renralia.fitwear.app meta-data reads as 0,
 * resolving each one against the server, and publishes it under the "fitwear_version" key.
 * scanInstalled runs only when the fitwear version check preference is on or refresh is set. A
 * ScanTask filters packages in the background. Packages the adapter already holds with a localPath
 * are taken directly, and the rest are pushed onto a stack. loadNext then fetches one package at a
 * time, with each callback popping its package in a MessageBus task, and when the stack is empty
 * submitFitwear stores the page and may show a notification.
 */
package com.renralia.companion.appstore.module.loader;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.renralia.companion.appstore.core.messagemgr.MessageBus;
import com.renralia.companion.appstore.entity.AppInfo;
import com.renralia.companion.appstore.entity.DownloadEntry;
import com.renralia.companion.appstore.list.AppListAdapter;
import com.renralia.companion.appstore.module.request.AppRequestManager;
import com.renralia.companion.appstore.module.request.RequestController;
import com.renralia.companion.appstore.util.PackageUtil;
import com.renralia.companion.appstore.util.ScanTask;
import com.renralia.companion.appstore.util.UpdatePrefs;
import com.renralia.companion.notification.NotificationHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class FitwearLoader extends RequestController implements Response.ErrorListener, AppRequestManager.AppListCallback {

    boolean refresh = false;
    /**
     * Collects entries for the final page, both those taken from the adapter and those built from
     * server replies.
     */
    private ArrayList<DownloadEntry> fitwearApps = new ArrayList<>();
    /**
     * Package names still to be fetched; the top one is the package currently being requested.
     */
    private Stack<String> pendingPackages = new Stack<>();
    private Context context;

    public FitwearLoader(boolean refresh, int requestCode, Context context, AppListAdapter poster) {
        super(requestCode, poster);
        this.context = context;
        this.refresh = refresh;
    }

    @Override
    public void onAppsLoaded(final List<AppInfo> apps) {

        MessageBus.getInstance().post(new MessageBus.MessageTask() {
            @Override
            public void run() {
                // Pops the requested package. If the adapter already has it, a converted entry is
                // listed, but the adapter's own copy is not replaced.
                String summary = pendingPackages.pop();
                if (apps != null && apps.size() > 0) {
                    DownloadEntry application;
                    if (poster.getApp(summary) == null) {
                        application = new DownloadEntry(apps.get(0));
                        poster.putApp(application);
                    } else {
                        application = createEventSource().convert(apps.get(0));
                    }
                    fitwearApps.add(application);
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
                pendingPackages.pop();
                loadNext();
            }
        });
    }

    public void scanInstalled() {
        if (UpdatePrefs.getInstance().isCheckFitwearVersion() || refresh) {
            if (refresh) showLoading();
            new ScanTask<Void, Void, List<PackageInfo>>() {
                @Override
                protected List<PackageInfo> doInBackground(Void... params) {
                    PackageManager manager = context.getPackageManager();
                    List<PackageInfo> results = new ArrayList<>();
                    for (String pkg : PackageUtil.getNonSystemPackages(context)) {
                        PackageInfo info = null;
                        try {
                            // A package that can't be found leaves info null and is skipped.
                            info = manager.getPackageInfo(pkg, PackageManager.GET_META_DATA);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                        // Bundle.getInt returns 0 for a missing key, so packages with meta-data
                        // but without com.renralia.fitwear.app pass like those set to 0.
                        if (info != null && !"com.google.android.wearable.app".equals(info.packageName) && (info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) <= 0 && info.applicationInfo != null && info.applicationInfo.metaData != null && info.applicationInfo.metaData.getInt("com.renralia.fitwear.app") == 0) {
                            results.add(info);
                        }
                    }
                    return results;
                }

                @Override
                protected void onPostExecute(List<PackageInfo> packages) {
                    for (PackageInfo info : packages) {
                        // Apps with a localPath skip the network; three matches with one already
                        // holding a localPath cause two fetches.
                        DownloadEntry app = poster.findApp(info.packageName);
                        if (app != null && app.localPath != null) {
                            fitwearApps.add(app);
                        } else {
                            pendingPackages.push(info.packageName);
                        }
                    }
                    // With nothing to fetch this goes straight to submitFitwear, so the page is
                    // still published, possibly empty.
                    loadNext();
                }
            }.execute();
        }
    }

    private void loadNext() {
        if (pendingPackages.isEmpty()) {
            submitFitwear();
        } else {
            AppRequestManager.fetchAppDetail(pendingPackages.peek(), null, this, this);
        }
    }

    public void submitFitwear() {
        AppListAdapter.ResultPage cache = new AppListAdapter.ResultPage();
        // The list is copied, so later additions to fitwearApps don't change the stored page.
        cache.items = new ArrayList<DownloadEntry>(fitwearApps);
        if (refresh) hideLoading();
        poster.putResultPage("fitwear_version", cache);
        // Notifies only on background checks, not on a user refresh, and only when the list
        // differs from the one last saved.
        if (fitwearApps.size() > 0 && UpdatePrefs.getInstance().hasFitwearListChanged(fitwearApps) && !refresh) {
            NotificationHelper.showFitwearVersionNotification(fitwearApps);
            UpdatePrefs.getInstance().saveFitwearNotifyKey(fitwearApps);
        }
    }

}
