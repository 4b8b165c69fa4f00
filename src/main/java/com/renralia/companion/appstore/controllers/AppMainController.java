/*
 * Coordinates the app store screens: each screen registers as a request with the base controller.
 * findRequest sends it, by query type, to a loader that fills the shared AppListAdapter. Results
 * come back through the AppEventListener, ItemListener and package-listener callbacks, which find
 * the matching request by key or type and push cached data into it through dispatchResult and the
 * apply methods. The constructor sets up the shared download message handler, the download
 * manager, the package receiver, an hourly refresh timer and a background load of stored download
 * records. onStart and onStop subscribe to the MessageBus and toggle the paused state. A package
 * reload asked for while paused is deferred to the next onStart.
 */
package com.renralia.companion.appstore.controllers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.renralia.log.Logger;
import com.renralia.companion.CompanionApplication;
import com.renralia.companion.account.util.AccountStore;
import com.renralia.companion.appstore.AppNavigator;
import com.renralia.companion.appstore.core.listener.AppEventListener;
import com.renralia.companion.appstore.core.listener.ItemListener;
import com.renralia.companion.appstore.core.messagemgr.MessageBus;
import com.renralia.companion.appstore.core.messagemgr.MessageID;
import com.renralia.companion.appstore.core.messagemgr.ThreadMessageHandler;
import com.renralia.companion.appstore.entity.CategoryData;
import com.renralia.companion.appstore.entity.DownloadEntry;
import com.renralia.companion.appstore.entity.ListType;
import com.renralia.companion.appstore.entity.NamedValue;
import com.renralia.companion.appstore.list.AppListAdapter;
import com.renralia.companion.appstore.list.AppListBase;
import com.renralia.companion.appstore.module.packages.PackageCache;
import com.renralia.companion.appstore.module.packages.PackageReceiver;
import com.renralia.companion.appstore.module.download.DownloadTaskManager;
import com.renralia.companion.appstore.module.loader.AppDetailLoader;
import com.renralia.companion.appstore.module.loader.AppListLoader;
import com.renralia.companion.appstore.module.loader.ChannelLoader;
import com.renralia.companion.appstore.module.loader.CommentLoader;
import com.renralia.companion.appstore.module.loader.DownloadQueueLoader;
import com.renralia.companion.appstore.module.loader.FitwearLoader;
import com.renralia.companion.appstore.module.search.SearchHistory;
import com.renralia.companion.appstore.module.search.SearchListRequest;
import com.renralia.companion.appstore.service.download.DownloadService;
import com.renralia.companion.appstore.util.BackgroundTask;
import com.renralia.companion.appstore.util.PackageUtil;
import com.renralia.companion.base.database.InnerList;
import com.renralia.companion.base.database.InnerListDao;
import com.renralia.companion.base.database.LocalApp;
import com.renralia.companion.base.database.LocalAppDao;
import com.renralia.companion.packagemanager.PackageUpdateService;
import com.renralia.watch.common.CollectionUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Base controller whose callbacks are AppCallback; it also receives app events, list item
 * additions and removals, and installed-package changes.
 */
public class AppMainController extends BaseAppController<AppMainController.AppCallback> implements AppEventListener,
    ItemListener, PackageReceiver.PackageListener
{
    /**
     * Static, so it is shared by every instance: the first constructor creates it and hands it to
     * DownloadService, and later instances reuse it.
     */
    private static ThreadMessageHandler messageDispatcher;

    /**
     * Cache that the loaders fill and the apply methods read, keyed by list key or app key; it
     * also holds the download, installed, category, search and comment-state data.
     */
    private AppListAdapter appDataStore;
    /**
     * Starts true, so until onStart runs, isActive reports paused and arms loadOnResume.
     */
    private boolean paused = true;
    private Context context;
    private PackageReceiver packageReceiver;
    private PackageCache listener;
    /**
     * Main-looper handler that drives the hourly refresh through message what 1.
     */
    private Handler timerHandler;
    /**
     * This app's own package info with metadata, passed to ChannelLoader; it stays null if the
     * lookup in the constructor fails.
     */
    private PackageInfo packageInfo;
    private DownloadTaskManager downloadManager;
    /**
     * Set by isActive while paused; onStart consumes it to reload the package list once and then
     * clears it.
     */
    private boolean loadOnResume;
 
    /**
     * Runs once from the constructor. The background step reads the finished and unfinished
     * download lists from the database, creating missing list rows, and prunes stale records. The
     * post step then publishes the results to appDataStore and initializes downloadManager. The
     * fields below carry data from the first step to the second.
     */
    private BackgroundTask<Void, Void, Void> loadTask = new BackgroundTask<Void, Void, Void>()
    {
        // Stays null when its list row had to be created, because a new list has no apps yet;
        // updateDownloads then receives null.
        List<LocalApp> unfinishedApps;

        List<LocalApp> finishedApps;

        InnerList unfinishedList;

        InnerList finishedList;

        @Override
        protected void onPostExecute(Void result)
        {
            // downloadManager.init runs after both updateDownloads calls, so it gets the adapter's
            // download list only once both record sets have been applied.
            appDataStore.updateDownloads(finishedApps, ListType.LIST_APP_DOWNLOAD_FINISHED);
            appDataStore.updateDownloads(unfinishedApps, ListType.LIST_APP_DOWNLOAD_UNFINISHED);
            downloadManager.init(appDataStore.getDownloadedApps(), finishedList, unfinishedList);
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            // Both DAOs come from the application's single database.
            CompanionApplication application = (CompanionApplication) context.getApplicationContext();
            InnerListDao listDao = application.getDatabase().getInnerListDao();
            LocalAppDao appDao = application.getDatabase().getLocalAppDao();
            // unique() yields the one list row of that type, or null when none is stored yet.
            unfinishedList = listDao.queryBuilder()
                .where(InnerListDao.Properties.Type.eq(ListType.LIST_APP_DOWNLOAD_UNFINISHED.toString())).unique();
            finishedList = listDao.queryBuilder()
                .where(InnerListDao.Properties.Type.eq(ListType.LIST_APP_DOWNLOAD_FINISHED.toString())).unique();
            // On first use the list row is created, inserted and reloaded by the returned row id,
            // so unfinishedList becomes the stored entity that carries its id.
            if (unfinishedList == null)
            {
                unfinishedList = new InnerList();
                unfinishedList.setName(ListType.LIST_APP_DOWNLOAD_UNFINISHED.getTypeName());
                unfinishedList.setShowName(ListType.LIST_APP_DOWNLOAD_UNFINISHED.getTypeShowName());
                unfinishedList.setType(ListType.LIST_APP_DOWNLOAD_UNFINISHED.toString());
                // save list to db
                long listId = listDao.insert(unfinishedList);
                unfinishedList = listDao.load(listId);
            }
            else
            {
                // For an existing list, its app records are fetched by the list's id.
                unfinishedApps = appDao.queryBuilder().where(LocalAppDao.Properties.List_id.eq(unfinishedList.getId()))
                    .list();
            }
            if (finishedList == null)
            {
                finishedList = new InnerList();
                finishedList.setName(ListType.LIST_APP_DOWNLOAD_FINISHED.getTypeName());
                finishedList.setShowName(ListType.LIST_APP_DOWNLOAD_FINISHED.getTypeShowName());
                finishedList.setType(ListType.LIST_APP_DOWNLOAD_FINISHED.toString());
                // save list to db
                long listId = listDao.insert(finishedList);
                finishedList = listDao.load(listId);
            }
            else
            {
                finishedApps = appDao.queryBuilder().where(LocalAppDao.Properties.List_id.eq(finishedList.getId()))
                    .list();
            }

            // drop download records whose apk is gone or whose package is already installed
            Set<String> installedPackages = PackageUtil.getNonSystemPackages(context);
            boolean isCompat = PackageUpdateService.isCompatModeEnabled();
            Set<String> fitwearPackages = new HashSet<String>();
            for(String packageName : installedPackages)
            {
                if (PackageUpdateService.hasWearableMetadata(packageName, isCompat, context))
                {
                    fitwearPackages.add(packageName);
                }
            }
            // A finished record is deleted from the database and the in-memory list when its apk
            // file is missing at the path built from name and version. It is also deleted when its
            // package is already installed. Example: a record whose apk was removed from storage
            // never reaches onPostExecute.
            if (finishedApps != null && finishedApps.size() > 0)
            {
                for (Iterator<LocalApp> it = finishedApps.iterator(); it.hasNext(); )
                {
                    LocalApp item = it.next();
                    File f = new File(DownloadEntry.buildApkPath(item.getName(), item.getVersion()));
                    if (!f.exists())
                    {
                        appDao.delete(item);
                        it.remove();
                    }
                    else if (fitwearPackages != null && fitwearPackages.contains(item.getPackageName()))
                    {
                        it.remove(); // already installed
                        appDao.delete(item);
                    }
                }
            }
            // Unfinished records are pruned only when their package is installed; the apk file is
            // not checked for them.
            if (unfinishedApps != null && unfinishedApps.size() > 0)
            {
                for (Iterator<LocalApp> it = unfinishedApps.iterator(); it.hasNext(); )
                {
                    LocalApp item = it.next();
                    if (fitwearPackages != null && fitwearPackages.contains(item.getPackageName()))
                    {
                        it.remove(); // already installed
                        appDao.delete(item);
                    }
                }
            }
            return null;
        }
    };

    /**
     * Setup order: the adapter first, then the shared handler, download manager, package cache and
     * receiver (registered before its listener is set and the first load starts), then the hourly
     * timer and the database load.
     */
    public AppMainController(Context context)
    {
        this.context = context;

        appDataStore = new AppListAdapter(context);

        // Only the first instance creates the handler; DownloadService keeps the handler it was
        // first given.
        if (messageDispatcher == null)
        {
            messageDispatcher = new ThreadMessageHandler();
            DownloadService.setMessageHandler(messageDispatcher);
        }

        downloadManager = new DownloadTaskManager(this.context);

        listener = new PackageCache(this.context);

        packageReceiver = new PackageReceiver(this.context, listener);
        registerReceivers();
        packageReceiver.setListener(this);
        packageReceiver.load(this.context, true);

        // When message 1 arrives, periodicRefresh runs and the timer re-arms itself for 3600000 ms
        // (one hour). removeMessages first drops any pending duplicate, so only one timer message
        // stays queued.
        timerHandler = new Handler(Looper.getMainLooper())
        {
            @Override
            public void handleMessage(Message msg)
            {
                if (msg.what == 1)
                { // refresh once an hour
                    periodicRefresh();
                    timerHandler.removeMessages(1);
                    timerHandler.sendEmptyMessageDelayed(1, 3600000);
                }
            }
        };
        // The first tick comes one hour after construction; no refresh runs at construction time.
        timerHandler.sendEmptyMessageDelayed(1, 3600000);
        loadTask.execute();
        try
        {
            // If the own package is not found, the stack trace is printed and packageInfo stays
            // null.
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Subscribes to the app-state and download topics and clears paused. It then runs any package
     * reload that was deferred while paused.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        MessageBus.getInstance().register(MessageID.OBSERVER_APP_STATE, this);
        MessageBus.getInstance().register(MessageID.OBSERVER_DOWNLOAD, this);
        paused = false;
        if (loadOnResume)
        {
            packageReceiver.load(context, true);
            loadOnResume = false;
        }
    }

    /**
     * Mirrors onStart: it unsubscribes from both topics and marks the controller paused.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        MessageBus.getInstance().unregister(MessageID.OBSERVER_APP_STATE, this);
        MessageBus.getInstance().unregister(MessageID.OBSERVER_DOWNLOAD, this);
        paused = true;
    }

    /**
     * Builds the callback handed to one request. Most actions work on the arguments they are
     * given, but loadChannel uses the captured request.
     */
    @Override
    protected AppCallback createCallback(final AppRequest request)
    {
        return new AppCallback()
        {

            @Override
            public void openAppDetail(DownloadEntry app, Bundle bundle)
            {
                AppMainController.this.getNavigator().openAppDetail(app, bundle);
            }

            @Override
            public void loadSearch(String keyword, AppRequest view)
            {
                AppMainController.this.loadSearch(keyword, view);
            }

            @Override
            public void openSearch()
            {
                AppMainController.this.getNavigator().openSearch();
            }

            @Override
            public void startDownload(DownloadEntry app)
            {
                downloadManager.addTask(app);
            }

            @Override
            public void installApp(DownloadEntry downloadEntry)
            {
                // The apk path is taken from the entry's appName field; nothing happens when no
                // file exists there.
                File apk = new File(downloadEntry.appName);
                if (apk.exists())
                {
                    PackageUtil.installApk(apk);
                }
            }

            @Override
            public void cancelDownload(DownloadEntry app)
            {
                downloadManager.removeTask(app);
            }

            // Skips keys that are null or the literal text "null". With a stored result page, the
            // page number is advanced and written back before loading. Example: stored page 2
            // loads page 3 and stores 3. Without a stored page, page 1 is loaded.
            @Override
            public void loadMore(AppListView view)
            {
                String nodeCode = view.getKey();
                if (nodeCode != null && !"null".equals(nodeCode))
                {
                    try
                    {
                        int page = 1;
                        String key = view.getKey();
                        AppListAdapter.ResultPage resultPage = appDataStore.getResultPage(key);
                        if (resultPage != null)
                        {
                            page = resultPage.page + 1;
                            resultPage.page = page;
                        }
                        new AppListLoader(createController(view),
                            key,
                            page,
                            appDataStore,
                            context,
                            false).loadList();
                    }
                    catch (NumberFormatException e)
                    {
                        e.printStackTrace();
                    }
                }
            }

            // Reloads from page 1 under the same key guard as loadMore.
            @Override
            public void refreshList(AppListView view)
            {
                String nodeCode = view.getKey();
                if (nodeCode != null && !"null".equals(nodeCode))
                {
                    new AppListLoader(createController(view),
                        view.getKey(),
                        1,
                        appDataStore,
                        context,
                        false).loadList();
                }
            }

            @Override
            public void loadChannel()
            {
                new ChannelLoader(packageInfo, createController(request), appDataStore).loadChannel();
            }

            @Override
            public void addHistory(String search)
            {
                SearchHistory.getInstance().addHistory(search);
            }

            // Clears the stored history, then pushes the history list to the view. The cast throws
            // ClassCastException if the request is not a TagView.
            @Override
            public void showHistory(AppRequest request)
            {
                SearchHistory.getInstance().clearHistory();
                TagView tag = (TagView) request;
                tag.setTags(SearchHistory.getInstance().getHistory());
            }

            // Pages only when the keyword is non-empty and equals the last query's keyword. The
            // pre-increment stores the new page in the query. Example: page 1 becomes 2 and page 2
            // is requested. Any other keyword is ignored.
            @Override
            public void loadMoreSearch(String keyword, AppRequest request)
            {
                AppListAdapter.AppQuery appQuery = appDataStore.getQuery();
                if (!TextUtils.isEmpty(keyword) && appQuery != null && keyword.equals(appQuery.keyword))
                {
                    int page = ++appQuery.result.page;
                    new SearchListRequest(createController(request), keyword, page, appDataStore, context).load();
                }
            }
        };
    }

    /**
     * Routes a request by its query type. The casts rely on detail, discover and comment requests
     * implementing the matching view interface. Types not listed here start no load.
     */
    @Override
    protected void findRequest(AppRequest request)
    {
        AppQueryType route = request.getQueryType();
        switch (route)
        {
        case APP_LIST:
            // The "fitwear_version" key scans installed packages rather than loading a store list.
            if ("fitwear_version".equals(request.getKey()))
            {
                new FitwearLoader(true, createController(request), context, appDataStore).scanInstalled();
            }
            else
            {
                loadAppList(request.getKey(), createController(request), context);
            }
            break;
        case APP_DETAIL:
            loadAppDetail(request.getKey(), (DetailView) request);
            break;
        case APP_DISCOVER:
            loadDiscover((DiscoverView) request);
            break;
        case APP_COMMENT:
            loadAppComment(request.getKey(), (CommentView) request);
            break;
        default:
            break;
        }
    }

    /**
     * Always loads page 1. The last flag is true only when nothing is cached for the key. Example:
     * a first visit passes true, and a revisit with cached items passes false.
     */
    private void loadAppList(String key, int controller, Context context)
    {
        AppListAdapter.ResultPage resultPage = appDataStore.getResultPage(key);
        if (resultPage == null || CollectionUtil.isEmpty(resultPage.items))
        {
            new AppListLoader(controller, key, 1, appDataStore, context, true).loadList();
        }
        else
        {
            new AppListLoader(controller, key, 1, appDataStore, context, false).loadList();
        }
    }

    /**
     * Builds extra parameters from the cached entry. "from" is the tag set by the apply methods
     * ("list", "local", "down" or "search"). For search results, search_id and query are added
     * too. Example: an entry from a search for "maps" gives from=search, search_id=-1, query=maps.
     */
    private void loadAppDetail(String key, DetailView detail)
    {
        DownloadEntry app = appDataStore.getApp(key);
        HashMap<String, String> ext = null;
        if (app != null)
        {
            ext = new HashMap<String, String>();
            ext.put("from", app.versionText);
            if ("search".equals(app.versionText))
            {
                ext.put("search_id", String.valueOf(app.position));
                ext.put("query", app.title);
            }
        }

        new AppDetailLoader(createController(detail), AccountStore
            .getInstance(context).getUserId(), key, ext, appDataStore).loadDetail();
    }

    /**
     * Comments load, from page 1, only when no scroll state is cached or it belongs to a different
     * app status. A matching state is reused by applyComments instead.
     */
    private void loadAppComment(String key, CommentView commentView)
    {
        DownloadEntry app = appDataStore.getApp(key);
        if (app != null && app.info != null)
        {
            AppListAdapter.ScrollState state = appDataStore.getScrollState();
            if (state == null || state.firstVisible != app.info.getStatus())
            {
                new CommentLoader(app.info.getStatus(), createController(commentView), 1, appDataStore).loadComments();
            }
        }
    }

    private void loadDiscover(DiscoverView discover)
    {
        // The store's tabs are fixed (getCategories is never empty), so the category request runs
        // each time: it tells the view whether the store can be reached.
        new ChannelLoader(packageInfo, createController(discover), appDataStore).loadChannel();
    }

    /**
     * A new search always starts at page 1.
     */
    private void loadSearch(String keyword, AppRequest request)
    {
        new SearchListRequest(createController(request), keyword, 1, appDataStore, context).load();
    }

    /**
     * Re-applies cached data to the first registered request of the type; it does nothing when no
     * such request exists.
     */
    private final void loadByType(final AppQueryType type)
    {
        AppRequest request = findRequestByType(type);
        if (request != null)
        {
            dispatchResult(request);
        }
    }

    /**
     * Re-applies only when the current list request's key equals the given key; onPackageRemoved
     * passes a package name here.
     */
    private final void refreshAppList(String key)
    {
        AppRequest listRequest = findRequestByType(AppQueryType.APP_LIST);
        if (listRequest != null && TextUtils.equals(listRequest.getKey(), key))
        {
            dispatchResult(listRequest);
        }
    }

    /**
     * Returns the first request implementing DownloadView, which includes detail and discover
     * views because they extend it.
     */
    private AppRequest findDownloadRequest()
    {
        for (AppRequest request : getRequests())
        {
            if (request instanceof DownloadView)
            {
                return request;
            }
        }
        return null;
    }

    /**
     * Only the first request of the type is returned, in getRequests order.
     */
    private AppRequest findRequestByType(AppQueryType type)
    {
        for (AppRequest request : getRequests())
        {
            if (request.getQueryType() == type)
            {
                return request;
            }
        }
        return null;
    }

    /**
     * The order of the instanceof checks matters. UpdateView, LocalAppView and SearchView extend
     * AppListView, so they are tested before it. DetailView is tested before DownloadView, which
     * it extends. SearchView results arrive through onAppUpdate instead.
     */
    @Override
    protected void dispatchResult(AppRequest request)
    {
        super.dispatchResult(request);
        if (request instanceof UpdateView)
        {
            applyDownloadUpdate((UpdateView) request);
        }
        else if (request instanceof LocalAppView)
        {
            applyLocal((LocalAppView) request);
        }
        else if (request instanceof DetailView)
        {
            applyDetail((DetailView) request);
        }
        else if (request instanceof SearchView)
        {
            // no need to apply data to view. what we need is update view event.
        }
        else if (request instanceof AppListView)
        {
            applyList((AppListView) request);
        }
        else if (request instanceof DiscoverView)
        {
            applyDiscover((DiscoverView) request);
        }
        else if (request instanceof MineView)
        {
            applyMine((MineView) request);
        }
        else if (request instanceof TagView)
        {
            applyKeywords((TagView) request);
        }
        else if (request instanceof DownloadView)
        {
            applyDownload((DownloadView) request);
        }
        else if (request instanceof CommentView)
        {
            applyComments((CommentView) request);
        }
    }

    /**
     * Tags the entry with the controller id in errorCode, so later events can find this view
     * through findRequestByKey.
     */
    private void applyDetail(DetailView view)
    {
        if (view != null)
        {
            String key = view.getKey();
            DownloadEntry app = appDataStore.getApp(key);

            if (app != null && app.info != null)
            {
                app.errorCode = createController(view);
                view.setApp(app);
                updateDownloadState();
            }
        }
    }

    /**
     * Shows the cached comments only when the scroll state belongs to this app's status.
     */
    private void applyComments(CommentView view)
    {
        AppListAdapter.ScrollState state = appDataStore.getScrollState();
        DownloadEntry app = appDataStore.getApp(view.getKey());
        if (app != null && app.info != null && state != null && state.firstVisible == app.info.getStatus())
        {
            view.setComments(state.filter);
        }
    }

    /**
     * Categories are pushed only when non-empty, but the download indicator is updated in every
     * case.
     */
    private void applyDiscover(DiscoverView view)
    {
        ArrayList<NamedValue> categories = appDataStore.getCategories();
        if (categories != null && categories.size() > 0)
        {
            if (view != null)
            {
                view.setCategories(appDataStore.getCategories());
            }
        }
        updateDownloadState();
    }

    /**
     * The view argument is unused; both counts find the mine view by type.
     */
    private void applyMine(MineView view)
    {
        updateDownloadingCount();
        updateMineCount();
    }

    private void applyDownload(DownloadView view)
    {
        updateDownloadState();
    }

    private void applyKeywords(TagView view)
    {
        view.setTags(SearchHistory.getInstance().getHistory());
    }

    /**
     * Tags each download entry with the view's controller id, position -1 and source "down", which
     * loadAppDetail later sends as "from". setApps may receive null or an empty list.
     */
    private void applyDownloadUpdate(UpdateView view)
    {
        ArrayList<DownloadEntry> downloadingApps = appDataStore.getDownloadedApps();
        if (downloadingApps != null && downloadingApps.size() > 0)
        {
            for (DownloadEntry item : downloadingApps)
            {
                item.errorCode = createController(view);
                item.position = -1;
                item.versionText = "down";
            }
        }
        view.setApps(downloadingApps);
    }

    /**
     * Same tagging as the download list, with source "local".
     */
    private void applyLocal(LocalAppView view)
    {
        ArrayList<DownloadEntry> local = appDataStore.getInstalledApps();
        if (local != null && local.size() > 0)
        {
            for (DownloadEntry item : local)
            {
                item.errorCode = createController(view);
                item.position = -1;
                item.versionText = "local";
            }
        }
        view.setApps(local);
    }

    /**
     * The cast assumes the cached items are an ArrayList. A missing or empty page clears the view
     * with null.
     */
    private void applyList(AppListView view)
    {
        String key = view.getKey();
        AppListAdapter.ResultPage resultPage = appDataStore.getResultPage(key);
        if (resultPage != null && resultPage.items != null && resultPage.items.size() > 0)
        {
            for (DownloadEntry item : resultPage.items)
            {
                item.errorCode = createController(view);
                item.position = -1;
                item.versionText = "list";
            }
            view.setApps((ArrayList<DownloadEntry>) resultPage.items);
        }
        else
        {
            view.setApps(null);
        }
    }

    public void attachNavigator(AppNavigator navigator)
    {
        setNavigator(navigator);
    }

    /**
     * Clears the navigator whatever argument is passed.
     */
    public void detachNavigator(AppNavigator navigator)
    {
        setNavigator(null);
    }

    /**
     * Finds the view by the entry's errorCode tag; only action views get the app added.
     */
    public void onAppInstalled(DownloadEntry app)
    {
        AppRequest request = findRequestByKey(app.errorCode);
        if (request != null && request instanceof AppActionView)
        {
            ((AppActionView) request).addApp(app);
        }
    }

    /**
     * The package broadcasts carry a package: URI, so the first filter needs the "package" scheme.
     * The external-storage, locale and configuration broadcasts carry no data, so they need a
     * second filter without a scheme. Both filters deliver to the same receiver.
     */
    private void registerReceivers()
    {
        IntentFilter filter = new IntentFilter("android.intent.action.PACKAGE_ADDED");
        filter.addAction("android.intent.action.PACKAGE_REMOVED");
        filter.addAction("android.intent.action.PACKAGE_CHANGED");
        filter.addDataScheme("package");
        context.registerReceiver(packageReceiver, filter);

        IntentFilter sdCardFilter = new IntentFilter();
        sdCardFilter.addAction("android.intent.action.EXTERNAL_APPLICATIONS_AVAILABLE");
        sdCardFilter.addAction("android.intent.action.EXTERNAL_APPLICATIONS_UNAVAILABLE");
        sdCardFilter.addAction(Intent.ACTION_LOCALE_CHANGED);
        sdCardFilter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
        context.registerReceiver(packageReceiver, sdCardFilter);
    }

    /**
     * Returns the paused flag; while paused it also arms loadOnResume so onStart reloads packages.
     */
    @Override
    public boolean isActive()
    {
        if (paused)
        {
            Logger.info("AppMainController", "setLoadOnResume");
            loadOnResume = true;
        }
        return paused;
    }

    @Override
    public void onAttach()
    {

    }

    /**
     * Replaces the installed list with a shallow clone of the receiver's cache, so the adapter's
     * list is separate while the entries stay shared. The local list view is then refreshed.
     */
    @Override
    public void onPackagesLoaded(ArrayList<DownloadEntry> apps)
    {
        appDataStore.setInstalledApps(packageReceiver.getCache().apps == null ? null
            : (ArrayList<DownloadEntry>) packageReceiver.getCache().apps.clone());
        loadByType(AppQueryType.APP_LOCAL_LIST);
    }

    /**
     * The cache snapshot is applied first, then the added packages are merged in.
     */
    @Override
    public void onPackagesAdded(ArrayList<DownloadEntry> apps)
    {
        appDataStore.setInstalledApps(packageReceiver.getCache().apps == null ? null
            : (ArrayList<DownloadEntry>) packageReceiver.getCache().apps.clone());
        appDataStore.addInstalledApps(apps);
        loadByType(AppQueryType.APP_LOCAL_LIST);
    }

    /**
     * Snapshot first, then the removed packages are taken out.
     */
    @Override
    public void onPackagesRemoved(ArrayList<DownloadEntry> apps)
    {
        appDataStore.setInstalledApps(packageReceiver.getCache().apps == null ? null
            : (ArrayList<DownloadEntry>) packageReceiver.getCache().apps.clone());
        appDataStore.removeInstalledApps(apps);
        loadByType(AppQueryType.APP_LOCAL_LIST);
    }

    @Override
    public void onPackagesChanged(ArrayList<DownloadEntry> apps, boolean changed)
    {
        appDataStore.setInstalledApps(packageReceiver.getCache().apps == null ? null
            : (ArrayList<DownloadEntry>) packageReceiver.getCache().apps.clone());
        appDataStore.updateInstalledApps(apps);
        loadByType(AppQueryType.APP_LOCAL_LIST);
    }

    @Override
    public void onDetach()
    {

    }

    /**
     * Reuses onAppInstalled's lookup by errorCode, then refreshes the downloading count and the
     * download indicator.
     */
    @Override
    public void onAppRemoved(DownloadEntry app)
    {
        onAppInstalled(app);
        updateDownloadingCount();
        updateDownloadState();
    }

    @Override
    public void onPackageRemoved(String packageName)
    {
        refreshAppList(packageName);
        updateDownloadState();
    }

    /**
     * Checks only the Wi-Fi network, so a mobile-data connection counts as not connected here.
     */
    private boolean isNetworkConnected(Context context)
    {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return info.isConnected();
    }

    /**
     * page.code identifies the detail view that receives the status update.
     */
    @Override
    public void onAppStatus(AppListAdapter.AppItemResult page)
    {
        AppRequest request = findRequestByKey(page.code);
        if (request instanceof DetailView)
        {
            ((DetailView) request).setAppUpdate(page.item);
        }
    }

    /**
     * Comment results go to the first comment request, found by type.
     */
    @Override
    public void onAppEvent(AppListAdapter.ScrollState state)
    {
        AppRequest request = findRequestByType(AppQueryType.APP_COMMENT);
        if (request != null && request instanceof CommentView)
        {
            ((CommentView) request).setComments(state.filter);
        }
    }

    /**
     * Search results are tagged with source "search" and the keyword as title; loadAppDetail reads
     * both back. The view is found by query.code and gets null when no items were returned.
     */
    @Override
    public void onAppUpdate(AppListAdapter.AppQuery query)
    {
        SearchView view = (SearchView) findRequestByKey(query.code);
        ArrayList<DownloadEntry> items = null;
        if (query != null && query.result != null && query.result.items != null && query.result.items.size() > 0)
        {
            for (DownloadEntry item : query.result.items)
            {
                item.errorCode = createController(view);
                item.position = -1;
                item.versionText = "search";
                item.title = query.keyword;
            }
            items = (ArrayList<DownloadEntry>) query.result.items;
        }
        if (view != null)
        {
            view.setApps(items);
        }
    }

    @Override
    public void onRefresh()
    {
        loadByType(AppQueryType.APP_DISCOVER);
    }

    /**
     * options.pageSize serves as the request key. useCache chooses the refreshing indicator over
     * the loading one; both take options.refresh.
     */
    @Override
    public void onDownloadUpdate(AppListBase.LoadOptions options)
    {
        AppRequest request = findRequestByKey(options.pageSize);

        if (request != null)
        {
            if (options.useCache)
            {
                request.setRefreshing(options.refresh);
            }
            else
            {
                request.setLoading(options.refresh);
            }
        }
    }

    /**
     * item.id selects the request, and item.title is the message shown.
     */
    @Override
    public void onDownloadEvent(AppListBase.TabItem item)
    {
        AppRequest appRequest = findRequestByKey(item.id);
        if (appRequest != null)
        {
            appRequest.showMessage(item.title);
        }
    }

    @Override
    public void onItemAdded(DownloadEntry entry)
    {
        onAppInstalled(entry);
    }

    @Override
    public void onItemRemoved(DownloadEntry entry)
    {
        AppRequest request = findRequestByKey(entry.errorCode);
        if (request != null && request instanceof AppActionView)
        {
            ((AppActionView) request).removeApp(entry);
        }
    }

    /**
     * delta is unused; the download list, mine count and indicator are all recomputed from the
     * adapter.
     */
    @Override
    public void onCountChanged(int delta)
    {
        loadByType(AppQueryType.APP_DOWNLOAD_LIST);
        updateMineCount();
        updateDownloadState();
    }

    /**
     * True when the download list is non-empty, or else when any installed entry has flag 4.
     * Example: no downloads and one installed entry with flag 4 gives true.
     */
    private void updateDownloadState()
    {
        AppRequest request = findDownloadRequest();
        if (request != null)
        {
            boolean downloading = appDataStore.getDownloadedApps() != null
                && appDataStore.getDownloadedApps().size() > 0;
            if (!downloading && appDataStore.getInstalledApps() != null && appDataStore.getInstalledApps().size() > 0)
            {
                for (DownloadEntry entry : appDataStore.getInstalledApps())
                {
                    if (entry.flag == 4)
                    {
                        downloading = true;
                        break;
                    }
                }
            }
            ((DownloadView) request).setHasDownloading(downloading);
        }
    }

    /**
     * Count of downloaded-app entries, 0 when the list is null.
     */
    private void updateMineCount()
    {
        AppRequest request = findRequestByType(AppQueryType.APP_MINE);
        int count = appDataStore.getDownloadedApps() != null ? appDataStore.getDownloadedApps().size() : 0;
        if (request != null)
        {
            ((MineView) request).setMineCount(count);
        }
    }

    /**
     * Counts installed entries with flag 4. Example: flags 4, 0 and 4 give 2.
     */
    private void updateDownloadingCount()
    {
        AppRequest request = findRequestByType(AppQueryType.APP_MINE);
        int count = 0;
        ArrayList<DownloadEntry> downloadingApps = appDataStore.getInstalledApps();
        if (downloadingApps != null && downloadingApps.size() > 0)
        {
            for (DownloadEntry item : downloadingApps)
            {
                count = item.flag == 4 ? count + 1 : count;
            }
        }
        if (request != null)
        {
            ((MineView) request).setDownloadingCount(count);
        }
    }

    /**
     * Runs only on Wi-Fi. The installed list is read before the scan starts, and the queue loader
     * starts only when that list is non-empty.
     */
    private void periodicRefresh()
    {
        if (isNetworkConnected(context))
        {
            ArrayList<DownloadEntry> installedApps = appDataStore.getInstalledApps();
            new FitwearLoader(false, 0, context, appDataStore).scanInstalled();
            if (installedApps != null && installedApps.size() > 0)
            {
                new DownloadQueueLoader(downloadManager, 0, installedApps, appDataStore).start();
            }
        }
    }

    /**
     * Actions a view can ask for; each request gets an instance from createCallback.
     */
    public interface AppCallback
    {

        public void openSearch();

        public void loadSearch(String keyword, AppRequest request);

        public void loadMore(AppListView listView);

        public void refreshList(AppListView listView);

        public void loadChannel();

        public void addHistory(String search);

        public void showHistory(AppRequest request);

        public void loadMoreSearch(String keyword, AppRequest request);

        public void openAppDetail(DownloadEntry app, Bundle bundle);

        public void startDownload(DownloadEntry app);

        void installApp(DownloadEntry downloadEntry);

        void cancelDownload(DownloadEntry app);
    }

    /**
     * Contract of every registered view: getQueryType drives the routing in findRequest, and
     * getKey selects the cached data.
     */
    public interface AppRequest extends BaseAppController.QueryRequest<AppMainController.AppCallback>
    {

        public void showMessage(String message);

        public void setLoading(boolean loading);

        public void setRefreshing(boolean refreshing);

        AppQueryType getQueryType();

        String getKey();
    }

    public interface AppActionView extends AppMainController.AppRequest
    {

        public void addApp(DownloadEntry app);

        public void removeApp(DownloadEntry app);
    }

    /**
     * Extends DownloadView, so findDownloadRequest can return a detail view.
     */
    public interface DetailView extends DownloadView, AppMainController.AppActionView
    {

        public void setApp(DownloadEntry app);

        public void setAppUpdate(DownloadEntry app);
    }

    public interface CommentView extends AppRequest
    {
        void setComments(CategoryData data);
    }

    public interface AppListView extends AppMainController.AppActionView
    {

        public void setApps(List<DownloadEntry> apps);
    }

    /**
     * Adds no methods; dispatchResult picks applyLocal for it.
     */
    public interface LocalAppView extends AppListView
    {
    }

    /**
     * Adds no methods; dispatchResult skips it and onAppUpdate fills it.
     */
    public interface SearchView extends AppListView
    {
    }

    public interface TagView extends AppMainController.AppRequest
    {

        public void setTags(List<String> tags);
    }

    /**
     * Extends DownloadView, so it also receives the download indicator.
     */
    public interface DiscoverView extends DownloadView, AppMainController.AppRequest
    {

        public void setCategories(List<NamedValue> values);
    }

    /**
     * Adds no methods; dispatchResult fills it with the download list.
     */
    public interface UpdateView extends AppListView {}

    public interface DownloadView extends AppMainController.AppRequest
    {

        public void setHasDownloading(boolean hasDownloading);
    }

    /**
     * Receives both the downloaded-app count and the count of installed entries with flag 4.
     */
    public interface MineView extends AppMainController.AppRequest
    {
        public void setMineCount(int count);

        public void setDownloadingCount(int count);
    }
}
