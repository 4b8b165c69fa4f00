/*
 * Turns package broadcasts into edits of the shared PackageCache, plus callbacks to one
 * PackageListener. Add, remove and change events carry the package name in the intent's data, and
 * any other action reloads the whole cache. Callbacks go out only while canNotify holds, checked
 * when each result is ready. setListener detaches the previous listener before attaching the next,
 * so each listener sees onAttach and onDetach in pairs.
 */
package com.renralia.companion.appstore.module.packages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renralia.companion.appstore.entity.DownloadEntry;
import com.renralia.companion.appstore.util.ScanTask;
import com.renralia.companion.packagemanager.PackageUpdateService;

import java.util.ArrayList;

/**
 * Keeps the package cache in step with the packages installed, removed or changed, and tells its
 * listener, unless the listener is not active then (it reloads when it starts again). Package
 * events also go on to PackageUpdateService, which brings the watch in step.
 */
public class PackageReceiver extends BroadcastReceiver {

    public interface PackageListener {
        void onPackagesLoaded(ArrayList<DownloadEntry> apps);

        void onPackagesAdded(ArrayList<DownloadEntry> apps);

        void onPackagesRemoved(ArrayList<DownloadEntry> apps);

        void onPackagesChanged(ArrayList<DownloadEntry> apps, boolean changed);

        /**
         * True while the listener takes no callback.
         */
        boolean isActive();

        void onAttach();

        void onDetach();
    }

    private final PackageCache cache;
    private PackageListener listener;

    /**
     * The context is not kept; the cache does its own package lookups.
     */
    public PackageReceiver(Context context, PackageCache cache) {
        this.cache = cache;
    }

    public PackageCache getCache() {
        return cache;
    }

    public void setListener(PackageListener listener) {
        if (this.listener != null) {
            this.listener.onDetach();
        }
        this.listener = listener;
        if (listener != null) {
            listener.onAttach();
        }
    }

    /**
     * Reads the installed packages off the main thread, then tells the listener. With refresh
     * false, a cache already read is handed on as it is.
     */
    public void load(Context context, boolean refresh) {
        // A cached list is handed over synchronously here, while a refresh answers later, once
        // loadAll has finished.
        if (!refresh && cache.apps != null) {
            if (canNotify()) {
                listener.onPackagesLoaded(cache.apps);
            }
            return;
        }
        new ScanTask<Void, Void, ArrayList<DownloadEntry>>() {
            @Override
            protected ArrayList<DownloadEntry> doInBackground(Void... params) {
                return cache.loadAll();
            }

            @Override
            protected void onPostExecute(ArrayList<DownloadEntry> apps) {
                // Checked again on completion, because the listener may have been replaced or
                // become active during the scan.
                if (canNotify()) {
                    listener.onPackagesLoaded(apps);
                }
            }
        }.execute();
    }

    private boolean canNotify() {
        return listener != null && !listener.isActive();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        boolean added = Intent.ACTION_PACKAGE_ADDED.equals(action);
        boolean removed = Intent.ACTION_PACKAGE_REMOVED.equals(action);
        boolean changed = Intent.ACTION_PACKAGE_CHANGED.equals(action);
        if (!added && !removed && !changed) {
            // storage, locale or configuration: labels and the list may differ
            load(context, true);
            return;
        }
        // Forwarded before the data check, so the service sees every add, remove or change event,
        // even one without a package name.
        context.startService(new Intent(intent).setClass(context, PackageUpdateService.class));
        if (intent.getData() == null) {
            return;
        }
        String packageName = intent.getData().getSchemeSpecificPart();
        ArrayList<DownloadEntry> apps = new ArrayList<DownloadEntry>();
        // Removing a package the cache never held, such as a system one, changes nothing and sends
        // no callback.
        if (removed) {
            DownloadEntry old = cache.remove(packageName);
            if (old != null) {
                apps.add(old);
                if (canNotify()) {
                    listener.onPackagesRemoved(apps);
                }
            }
            return;
        }
        // Null for a system package or one no longer installed; then the cache is left as it is
        // and no callback is sent.
        DownloadEntry entry = cache.load(packageName);
        if (entry == null) {
            return;
        }
        apps.add(entry);
        // Only an add of a package not yet cached counts as added. A change, or an ADDED broadcast
        // for a package already in the list, goes to onPackagesChanged with true.
        boolean known = cache.put(entry) != null;
        if (canNotify()) {
            if (added && !known) {
                listener.onPackagesAdded(apps);
            } else {
                listener.onPackagesChanged(apps, true);
            }
        }
    }
}
