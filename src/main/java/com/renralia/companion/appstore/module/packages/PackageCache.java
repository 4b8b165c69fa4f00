/*
 * Keeps the installed non-system packages as DownloadEntry objects, built from PackageManager data
 * with labels shared through one map. loadAll rebuilds the whole list and swaps it into apps. load
 * builds one entry without touching the list, while put and remove edit the list in place. The
 * list methods are synchronized on the cache, so their edits to the shared list do not interleave.
 */
package com.renralia.companion.appstore.module.packages;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.renralia.companion.appstore.entity.DownloadEntry;
import com.renralia.companion.appstore.module.label.AppLabelLoader;
import com.renralia.companion.appstore.util.PackageUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The installed non-system packages, one entry (flag 1) each, with their labels and icons.
 */
public class PackageCache {
    /**
     * Null until loadAll, put or remove first runs; loadAll replaces it with a new list rather
     * than editing this one, so a caller holding the old list keeps seeing its old contents.
     */
    public ArrayList<DownloadEntry> apps;

    private final Context context;
    private final AppLabelLoader labelLoader;
    /**
     * Label cache keyed by package name, handed to every entry built here so labels already read
     * can be reused.
     */
    private final HashMap<Object, CharSequence> labels = new HashMap<Object, CharSequence>();

    public PackageCache(Context context) {
        this.context = context;
        this.labelLoader = new AppLabelLoader(context);
    }

    /**
     * Reads every installed non-system package.
     */
    public synchronized ArrayList<DownloadEntry> loadAll() {
        // Clearing first forces every label to be read again, so names that changed since the last
        // full read show up.
        labels.clear();
        ArrayList<DownloadEntry> loaded = new ArrayList<DownloadEntry>();
        for (String packageName : PackageUtil.getNonSystemPackages(context)) {
            DownloadEntry entry = load(packageName);
            if (entry != null) {
                loaded.add(entry);
            }
        }
        apps = loaded;
        return loaded;
    }

    /**
     * The entry of one installed non-system package; null when it is not installed or a system one.
     */
    public DownloadEntry load(String packageName) {
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
            if ((info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                return null;
            }
            // Drops this package's cached label, so an updated app is given its current name
            // rather than the stored one.
            labels.remove(packageName);
            return new DownloadEntry(pm, info, labelLoader, labels);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Puts the entry in place of the package's old one; returns the old one, or null.
     */
    public synchronized DownloadEntry put(DownloadEntry entry) {
        // remove also creates the list when it is still null, so put works even before any loadAll
        // has run.
        DownloadEntry old = remove(entry.packageName);
        apps.add(entry);
        return old;
    }

    public synchronized DownloadEntry remove(String packageName) {
        if (apps == null) {
            apps = new ArrayList<DownloadEntry>();
        }
        for (int i = 0; i < apps.size(); i++) {
            if (apps.get(i).packageName.equals(packageName)) {
                return apps.remove(i);
            }
        }
        return null;
    }
}
