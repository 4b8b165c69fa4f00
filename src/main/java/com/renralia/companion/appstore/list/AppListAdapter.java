/*
 * Central store of app entries for the store screens. Every DownloadEntry lives once in appsByKey,
 * keyed by package name, and the installed and downloaded lists hold those same objects, so a flag
 * or state set through one list shows through the map and the other list. Setters post events on
 * the MessageBus, which calls each listener before the setter returns, on the caller's thread.
 * Installed data comes through setInstalledApps and its add, remove and update wrappers;
 * downloaded data comes through updateDownloads and the delete and cancel methods.
 */
package com.renralia.companion.appstore.list;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import com.renralia.companion.R;
import com.renralia.companion.appstore.core.listener.AppEventListener;
import com.renralia.companion.appstore.core.listener.ItemListener;
import com.renralia.companion.appstore.core.messagemgr.MessageBus;
import com.renralia.companion.appstore.core.messagemgr.MessageBus.MessageCallback;
import com.renralia.companion.appstore.core.messagemgr.MessageID;
import com.renralia.companion.appstore.entity.CategoryData;
import com.renralia.companion.appstore.entity.DownloadEntry;
import com.renralia.companion.appstore.entity.ListType;
import com.renralia.companion.appstore.entity.NamedValue;
import com.renralia.companion.appstore.module.download.DownloadState;
import com.renralia.companion.appstore.util.UpdatePrefs;
import com.renralia.companion.base.database.LocalApp;
import com.renralia.watch.common.Checks;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Holds the app entries by key along with the installed and downloaded lists. Changes are
 * broadcast on OBSERVER_APP_STATE or OBSERVER_DOWNLOAD.
 */
public class AppListAdapter extends AppListBase {

    private Context context;
    /**
     * Result pages by key; putResultPage replaces any page stored under the same key.
     */
    private HashMap<String, ResultPage> resultPages = new HashMap<String, ResultPage>();
    /**
     * Entries are only added or replaced here, never removed, so an app dropped from both lists
     * can still be found.
     */
    private HashMap<String, DownloadEntry> appsByKey = new HashMap<String, DownloadEntry>();
    /**
     * Holds both finished and unfinished downloads; listType tells them apart, and updateDownloads
     * rebuilds one type at a time.
     */
    private ArrayList<DownloadEntry> downloadedApps = new ArrayList<DownloadEntry>();
    private ArrayList<DownloadEntry> installedApps = new ArrayList<DownloadEntry>();

    /**
     * Null until getCategories or a non-empty setCategories runs.
     */
    private ArrayList<NamedValue> categories;

    private ScrollState scrollState;
    private AppQuery query;

    /**
     * Stores the query before posting, so listeners that call getQuery see the new one.
     */
    public void setQuery(final AppQuery query) {
        this.query = query;
        // The listener reads the query field at notification time rather than the captured
        // argument.
        MessageBus.getInstance().post(MessageID.OBSERVER_APP_STATE, new MessageCallback<AppEventListener>() {
            @Override
            public void onNotify() {
                listener.onAppUpdate(AppListAdapter.this.query);
            }
        });
    }

    public AppQuery getQuery() {
        return query;
    }

    /**
     * Stores nothing; it only forwards the item to each listener's onDownloadEvent.
     */
    public void setTabItem(final TabItem item) {
        MessageBus.getInstance().post(MessageID.OBSERVER_APP_STATE, new MessageCallback<AppEventListener>() {
            @Override
            public void onNotify() {
                listener.onDownloadEvent(item);
            }
        });
    }

    /**
     * Like setTabItem, it only forwards the options, here to onDownloadUpdate.
     */
    public void setLoadOptions(final LoadOptions options) {
        MessageBus.getInstance().post(MessageID.OBSERVER_APP_STATE, new MessageCallback<AppEventListener>() {
            @Override
            public void onNotify() {
                listener.onDownloadUpdate(options);
            }
        });
    }

    public void putApp(final DownloadEntry item) {
        // Requires non-null info. Entries are keyed by package name, which info holds as its
        // summary.
        appsByKey.put(item.info.getSummary(), item);
    }

    /**
     * Unlike findApp, null and empty keys are looked up like any other key.
     */
    public DownloadEntry getApp(String appKey) {
        DownloadEntry item = appsByKey.get(appKey);
        return item;
    }

    public void putResultPage(final String key, final ResultPage page) {
        // The page is stored before the post, so listeners reading getResultPage with the key get
        // it; the event sent is onPackageRemoved with that key.
        this.resultPages.put(key, page);
        MessageBus.getInstance().post(MessageID.OBSERVER_APP_STATE, new MessageCallback<AppEventListener>() {
            @Override
            public void onNotify() {
                listener.onPackageRemoved(key);
            }
        });
    }

    public void setScrollState(final ScrollState state) {
        this.scrollState = state;
        MessageBus.getInstance().post(MessageID.OBSERVER_APP_STATE, new MessageCallback<AppEventListener>() {
            @Override
            public void onNotify() {
                // Reads the field when notified, so it reports the latest state set.
                listener.onAppEvent(scrollState);
            }
        });
    }

    public ScrollState getScrollState() {
        return scrollState;
    }

    public ResultPage getResultPage(String key) {
        return resultPages.get(key);
    }

    public static class AppItemResult extends ItemWrapper<DownloadEntry> {
        public AppItemResult(int code, DownloadEntry item) {
            super(code, item);
        }

    }

    public static class ResultPage extends PagedResult<DownloadEntry> {

    }

    /**
     * position and firstVisible start at 0 and are set by the caller after construction.
     */
    public static class ScrollState extends Request {
        public CategoryData filter;
        public int position;
        public int firstVisible;

        public ScrollState(int code, CategoryData filter) {
            super(code);
            this.filter = filter;
        }
    }

    public static class AppQuery extends Request {
        public final String keyword;
        /**
         * Left null by the constructor.
         */
        public PagedResult<DownloadEntry> result;

        public AppQuery(String keyword, int code) {
            super(code);
            this.keyword = Checks.checkNotNull(keyword, "query cannot be null");
        }
    }

    @SuppressLint("UseSparseArrays")
    public AppListAdapter(Context context) {
        // The context is used only for resource strings in getCategories.
        this.context = context;
    }

    public DownloadEntry findApp(String appName) {
        // Returns null for an empty map or an empty or null name.
        if (appsByKey.size() == 0 || TextUtils.isEmpty(appName)) {
            return null;
        }
        return appsByKey.get(appName);
    }

    public void notifyAppChanged(final DownloadEntry item) {
        // Sends the entry to each AppEventListener's onAppRemoved; the delete and cancel methods
        // call this once per entry found.
        MessageBus.getInstance().post(MessageID.OBSERVER_APP_STATE, new MessageCallback<AppEventListener>() {
            @Override
            public void onNotify() {
                listener.onAppRemoved(item);
            }
        });
    }

    /**
     * Rebuilds the fixed category list on every call, replacing any list stored by setCategories.
     */
    public ArrayList<NamedValue> getCategories() {
        // A new list on each call, so a list a caller got earlier is not changed by later calls.
        categories = new ArrayList<NamedValue>();
        categories.add(new NamedValue(14, context.getResources().getString(R.string.store_recommend)));
        categories.add(new NamedValue(7, context.getResources().getString(R.string.store_tools)));
        categories.add(new NamedValue(13, context.getResources().getString(R.string.store_health)));
        categories.add(new NamedValue(9, context.getResources().getString(R.string.store_game)));
        categories.add(new NamedValue(4, context.getResources().getString(R.string.store_social_networking)));
        categories.add(new NamedValue(5, context.getResources().getString(R.string.store_watchface)));
        return categories;
    }

    public void setCategories(List<NamedValue> items) {
        // A null or empty list keeps the current categories, but listeners are still notified.
        if(items != null && items.size()> 0){
            // The items are copied, so later changes to the caller's list do not reach the
            // categories.
            categories = new ArrayList<NamedValue>(items);
        }
        MessageBus.getInstance().post(MessageID.OBSERVER_APP_STATE, new MessageCallback<AppEventListener>() {
            @Override
            public void onNotify() {
                listener.onRefresh();
            }
        });
    }

    /**
     * Callers pass a copy, as addInstalledApps and updateInstalledApps do, because the current
     * list is cleared before the input is read: passing getInstalledApps() itself would leave the
     * result empty.
     */
    public void setInstalledApps(ArrayList<DownloadEntry> localApps) {
        // The old list is always emptied first, so callers that still hold it see it cleared. When
        // the input is null or empty the list stays empty.
        if (installedApps != null) {
            installedApps.clear();
        }
        // Example of the final order: entries whose flags end up 1, 4, 1 come out sorted as 4, 1,
        // 1.
        if (localApps != null && localApps.size() > 0) {
            installedApps = new ArrayList<DownloadEntry>();
            for (DownloadEntry app : localApps) {
                DownloadEntry item = appsByKey.get(app.packageName);
                if (item != null) {
                    // flag 4: a newer version than the installed one is available, 1: installed
                    if (item.info != null && item.info.getProgress() > app.versionCode) {
                        item.flag = 4;
                    } else {
                        item.flag = 1;
                    }
                    // The map entry takes the installed copy's version, label and icon, so the
                    // input objects themselves are not kept.
                    item.versionCode = app.versionCode;
                    item.versionName = app.versionName;
                    item.label = app.label;
                    item.icon = app.icon;
                    installedApps.add(item);
                } else {
                    // Apps not yet in the map are added by package name and marked installed with
                    // flag 1.
                    app.flag = 1;
                    appsByKey.put(app.packageName, app);
                    installedApps.add(app);
                }
            }

            // Collections.sort is stable, so entries other than flag 4 keep their input order.
            Collections.sort(installedApps, new AppComparator());
        }
    }

    /**
     * Adds the installed apps that the list lacks, as setInstalledApps would.
     */
    public void addInstalledApps(ArrayList<DownloadEntry> apps) {
        // Existing entries win: an app whose package is already listed is skipped, not replaced,
        // and updateInstalledApps is the method that replaces. apps must not be null.
        ArrayList<DownloadEntry> all = new ArrayList<DownloadEntry>(installedApps);
        for (DownloadEntry app : apps) {
            if (indexOfInstalled(all, app.packageName) < 0) {
                all.add(app);
            }
        }
        setInstalledApps(all);
    }

    public void removeInstalledApps(ArrayList<DownloadEntry> apps) {
        // Removes from the installed list only; the map keeps the entry and its flag, and no event
        // is posted. Only the first entry with the package goes.
        for (DownloadEntry app : apps) {
            int index = indexOfInstalled(installedApps, app.packageName);
            if (index >= 0) {
                installedApps.remove(index);
            }
        }
    }

    /**
     * Puts each app's new version in place of its old entry.
     */
    public void updateInstalledApps(ArrayList<DownloadEntry> apps) {
        // A replaced entry keeps its slot in the copy, but setInstalledApps sorts again, so
        // upgradable apps still move first; a package not yet listed is added.
        ArrayList<DownloadEntry> all = new ArrayList<DownloadEntry>(installedApps);
        for (DownloadEntry app : apps) {
            int index = indexOfInstalled(all, app.packageName);
            if (index >= 0) {
                all.set(index, app);
            } else {
                all.add(app);
            }
        }
        setInstalledApps(all);
    }

    private static int indexOfInstalled(List<DownloadEntry> list, String packageName) {
        for (int i = 0; i < list.size(); i++) {
            // TextUtils.equals treats two nulls as equal, so a null package matches an entry that
            // has none.
            if (TextUtils.equals(list.get(i).packageName, packageName)) {
                return i;
            }
        }
        return -1;
    }

    // Puts apps that can be upgraded first.
    public static class AppComparator implements Comparator<Object> {
        @Override
        public int compare(Object object1, Object object2) {
            // Elements must be DownloadEntry; anything else throws ClassCastException here.
            final DownloadEntry left = (DownloadEntry) object1;
            final DownloadEntry right = (DownloadEntry) object2;
            int result = compareByState(left, right);
            return result;
        }

        /**
         * Only flag 4 is distinguished. Any other pair of flags, such as 1 and 0, compares as 0.
         */
        public final int compareByState(DownloadEntry left, DownloadEntry right) {
            int result = 0;
            // Example: left 4 and right 1 give -1, so left comes first; left 1 and right 4 give 1;
            // both 4 give 0.
            if (left.flag != right.flag) {
                if (left.flag == 4) {
                    result = -1;
                } else if (right.flag == 4) {
                    result = 1;
                }
            }
            return result;
        }
    }

    public void deleteDownloads(ArrayList<DownloadEntry> items) {
        boolean delete = false;
        for (DownloadEntry download : items) {
            // The lookup is by package in the map, so an input entry stands for the stored one;
            // findApp skips empty package names.
            DownloadEntry item = findApp(download.packageName);
            if (item != null) {
                // Entries not in the downloaded list are still announced as changed, but they do
                // not count toward the list-change broadcast.
                if (downloadedApps.contains(item)) {
                    downloadedApps.remove(item);
                    // Here appName holds the apk path built in updateDownloads. The file is
                    // removed only when the preference allows it.
                    File file = new File(item.appName);
                    if (UpdatePrefs.getInstance().isDeleteApkWhenInstalled() && file.exists()) {
                        file.delete();
                    }
                    // Clearing downloadState leaves the entry in the map but without a download
                    // state.
                    item.downloadState = null;
                    delete = true;
                }
                notifyAppChanged(item);
            }
        }

        // Sends a single list-changed broadcast after the loop, and only if at least one entry was
        // removed.
        if (delete) {
            MessageBus.getInstance().post(MessageID.OBSERVER_DOWNLOAD, new MessageCallback<ItemListener>() {
                @Override
                public void onNotify() {
                    // The argument is always 1, whatever number of entries was removed.
                    listener.onCountChanged(1);
                }
            });

        }
    }

    public void removeDownloads(ArrayList<DownloadEntry> items) {
        deleteDownloads(items);
    }

    public void cancelDownloads(ArrayList<DownloadEntry> items) {
        // No OBSERVER_DOWNLOAD event is posted here; each found entry only gets its flag reset and
        // an onAppRemoved event.
        for (DownloadEntry download : items) {
            DownloadEntry item = findApp(download.packageName);
            if (item != null) {
                // Resets the flag only. The downloaded list is left unchanged.
                item.flag = 0;
                notifyAppChanged(item);
            }
        }
    }

    public void updateDownloads(List<LocalApp> items, ListType type) {
        if (items == null || items.size() <= 0) {
            return;
        }
        DownloadState state;
        // Finished maps to Finished and unfinished maps to Failed. Any other type returns before
        // the list is touched.
        if (type.ordinal() == ListType.LIST_APP_DOWNLOAD_FINISHED.ordinal()) {
            state = DownloadState.Finished;
        } else if (type.ordinal() == ListType.LIST_APP_DOWNLOAD_UNFINISHED.ordinal()) {
            state = DownloadState.Failed;
        } else {
            return;
        }
        DownloadEntry app;
        // The entries of this list type are rebuilt from items; those of the other type stay. A
        // null or empty input returns earlier and keeps the old entries.
        for (java.util.Iterator<DownloadEntry> it = downloadedApps.iterator(); it.hasNext(); ) {
            // Example: with finished A and unfinished B stored, a finished update holding C leaves
            // B, then C.
            if (it.next().listType == type) {
                it.remove();
            }
        }

        for (LocalApp download : items) {
            app = appsByKey.get(download.getPackageName());
            if (app != null) {
                app.database = download;
                app.downloadState = state;
                app.listType = type;
                // Removing and then adding moves a known entry to the end and keeps it listed
                // once, even when it comes here from the other list type.
                downloadedApps.remove(app);
                downloadedApps.add(app);
            } else {
                // A package the map does not hold gets a new entry carrying only the database
                // record, the state and the type, and it is added to the map as well.
                app = new DownloadEntry();
                app.database = download;
                app.downloadState = state;
                app.listType = type;
                appsByKey.put(download.getPackageName(), app);
                downloadedApps.add(app);
            }

            // Info is created from the database record only when it is missing. The apk path is
            // recomputed on every call.
            if (app.info == null) {
                app.info = DownloadEntry.fromDatabase(download);
            }
            // appName holds the apk path that deleteDownloads later deletes, so it is set for
            // every entry in the input.
            app.appName = DownloadEntry.buildApkPath(app.info.getApkPath(), app.info.getFilePath());
        }
    }

    /**
     * Returns the live list rather than a copy.
     */
    public ArrayList<DownloadEntry> getInstalledApps() {
        return installedApps;
    }

    /**
     * Also the live list; changes made through it bypass the events.
     */
    public ArrayList<DownloadEntry> getDownloadedApps() {
        return downloadedApps;
    }
}
