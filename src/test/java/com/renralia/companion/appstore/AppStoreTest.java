package com.renralia.companion.appstore;

import static com.renralia.companion.host.AppHost.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;

import com.renralia.companion.CompanionApplication;
import com.renralia.companion.appstore.core.listener.AppEventListener;
import com.renralia.companion.appstore.core.listener.ItemListener;
import com.renralia.companion.appstore.core.messagemgr.MessageBus;
import com.renralia.companion.appstore.core.messagemgr.MessageID;
import com.renralia.companion.appstore.core.messagemgr.ThreadMessageHandler;
import com.renralia.companion.appstore.entity.DownloadEntry;
import com.renralia.companion.appstore.entity.ListType;
import com.renralia.companion.appstore.entity.NamedValue;
import com.renralia.companion.appstore.entity.TaskEntry;
import com.renralia.companion.appstore.list.AppListAdapter;
import com.renralia.companion.appstore.list.AppListBase;
import com.renralia.companion.appstore.module.download.DownloadState;
import com.renralia.companion.appstore.module.download.DownloadTaskManager;
import com.renralia.companion.appstore.module.loader.AppDetailLoader;
import com.renralia.companion.appstore.module.loader.AppListLoader;
import com.renralia.companion.appstore.module.loader.ChannelLoader;
import com.renralia.companion.appstore.module.loader.CommentLoader;
import com.renralia.companion.appstore.module.search.SearchListRequest;
import com.renralia.companion.appstore.service.download.DownloadCache;
import com.renralia.companion.appstore.service.download.DownloadProxy;
import com.renralia.companion.appstore.service.download.DownloadService;
import com.renralia.companion.base.database.InnerList;
import com.renralia.companion.base.database.InnerListDao;
import com.renralia.companion.base.database.LocalApp;
import com.renralia.companion.base.database.LocalAppDao;
import com.renralia.speech.util.DeviceIdUtil;
import com.renralia.standin.AppStoreServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * The app store's data side against the store server stand-in: the loaders, the store and the
 * downloads, with a probe on the message bus in the place of the store's controller.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStoreTest {
    private CompanionApplication app;
    private AppStoreServer server;
    private AppListAdapter store;
    private final Probe probe = new Probe();
    /**
     * Set by downloads() and read by rows(); they stay null in tests that never call downloads().
     */
    private InnerList unfinished, finished;

    @Before
    public void startApp() throws Exception {
        app = (CompanionApplication) RuntimeEnvironment.getApplication();
        server = new AppStoreServer();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // 1 << 20 is 1,048,576 blocks, so space checks pass unless a test lowers the count, as the
        // no-room case does with 1500.
        setUsableBlocks(1 << 20);
        store = new AppListAdapter(app);
        // The probe takes both observer ids, so loader results and download updates land in the
        // same event list.
        MessageBus.getInstance().register(MessageID.OBSERVER_APP_STATE, probe);
        MessageBus.getInstance().register(MessageID.OBSERVER_DOWNLOAD, probe);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Listens on the bus in the place of the store's controller. */
    static class Probe implements AppEventListener, ItemListener {
        /**
         * Callbacks append one string per event while the test thread reads the list. The formats
         * here are exactly what awaitEvent and the order assertions match: "loading 5 true" means
         * pageSize 5 with refresh on.
         */
        final List<String> events = new CopyOnWriteArrayList<>();
        /**
         * Unlike events, these two keep only the latest result, and tests wait for them to turn
         * non-null.
         */
        AppListAdapter.AppItemResult status;
        AppListAdapter.ScrollState comments;

        public void onAppEvent(AppListAdapter.ScrollState state) {
            comments = state;
        }

        public void onAppUpdate(AppListAdapter.AppQuery query) {
            events.add("query " + query.keyword);
        }

        public void onRefresh() {
            events.add("categories");
        }

        public void onAppRemoved(DownloadEntry app) {
        }

        public void onPackageRemoved(String key) {
            events.add("page " + key);
        }

        public void onAppStatus(AppListAdapter.AppItemResult result) {
            status = result;
        }

        public void onDownloadUpdate(AppListBase.LoadOptions options) {
            events.add("loading " + options.pageSize + " " + options.refresh);
        }

        public void onDownloadEvent(AppListBase.TabItem item) {
            events.add("message " + item.id);
        }

        public void onItemAdded(DownloadEntry entry) {
        }

        public void onItemRemoved(DownloadEntry remove) {
        }

        public void onCountChanged(int count) {
        }
    }

    private static void setUsableBlocks(int blocks) {
        // Total, free and available blocks are all set to the same count on the external storage
        // directory.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), blocks, blocks, blocks);
    }

    private static byte[] apkBytes(int size, int seed) {
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            // Each byte is (i * 7 + seed) % 251, so values stay within 0..250 and different seeds
            // give different contents; with seed 1 the bytes start 1, 8, 15.
            bytes[i] = (byte) ((i * 7 + seed) % 251);
        }
        return bytes;
    }

    /** Apps "<name> 0".. in the category, each with an APK of its own. */
    private List<AppStoreServer.App> addApps(String name, int count, int category) {
        List<AppStoreServer.App> added = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Ids follow on from everything already on the server, so apps added across calls
            // never share an id, package or APK: after 21 Weather apps the two Clock apps get ids
            // 22 and 23.
            int id = server.apps.size() + 1;
            AppStoreServer.App app = new AppStoreServer.App(id, "com.example.app" + id, name + " " + i, "应用" + id);
            app.categoryIds.add(category);
            // The version is 10 + id and the APK 3000 + id bytes, so the app with id 3 has version
            // 13 and a 3003-byte APK.
            app.versionCode = 10 + id;
            app.apk = apkBytes(3000 + id, id);
            server.apps.add(app);
            added.add(app);
        }
        return added;
    }

    /** TaskEntry keeps its values in package-private fields. */
    private static Object field(Object entry, String name) throws ReflectiveOperationException {
        // getDeclaredField finds only fields declared on TaskEntry itself, and get fails if the
        // object is not a TaskEntry, so the items read here must be TaskEntry instances.
        Field field = TaskEntry.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(entry);
    }

    private void awaitEvent(String event) {
        // Matches the whole string, so a repeated event counts as new only after the caller clears
        // probe.events.
        waitFor(event, () -> probe.events.contains(event));
    }

    @Test
    public void categoriesAreFetchedWithTheAppsChannelAndTheTabsStayFixed() throws Exception {
        ChannelLoader loader = new ChannelLoader(
                app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_META_DATA), 3, store);
        loader.loadChannel();
        awaitEvent("message 3");

        server.categories.put(14, "Recommended");
        server.categories.put(8, "Music");
        loader.loadChannel();
        awaitEvent("categories");
        // get(1) is the second category request, the one made after the two categories were added.
        AppStoreServer.Request request = server.requestsTo("/api/category/").get(1);
        assertEquals("companion", request.query.get("source"));
        assertEquals(String.valueOf(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode),
                request.query.get("version_code"));
        assertEquals("", request.query.get("uid"));
        assertEquals(DeviceIdUtil.getDeviceId(app), request.query.get("device_id"));
        List<Integer> ids = new ArrayList<>();
        for (NamedValue category : store.getCategories()) {
            ids.add(category.getId());
        }
        // The server offered ids 14 and 8, yet the store's list is this fixed six and 8 is not in
        // it, so fetched categories do not replace the tabs.
        assertEquals(Arrays.asList(14, 7, 13, 9, 4, 5), ids);
    }

    @Test
    public void categoryListIsPagedInServerOrder() {
        app.getSharedPreferences("isConnected", Context.MODE_PRIVATE).edit().putString("model", "W7").commit();
        List<AppStoreServer.App> apps = addApps("App", 25, 14);
        // Puts the fourth app, "App 3", in the featured sublist loaded at the end.
        apps.get(3).sublists.add("featured");

        // The final true makes the loader report loading with refresh true before the page and
        // false after it, as the order assertion shows.
        new AppListLoader(5, "14", 1, store, app, true).loadList();
        awaitEvent("loading 5 false");
        assertEquals(Arrays.asList("loading 5 true", "page 14", "loading 5 false"), probe.events);
        List<DownloadEntry> page = store.getResultPage("14").items;
        // Page 1 holds 20 of the 25 apps, in the order the server added them.
        assertEquals(20, page.size());
        for (int i = 0; i < 20; i++) {
            // getApkPath carries the app's display name in these entries.
            assertEquals("App " + i, page.get(i).info.getApkPath());
        }
        assertEquals("App 0 summary", page.get(0).info.getCategory());
        assertEquals("W7", server.requestsTo("/store/sc.json").get(0).query.get("m"));

        // Cleared so that awaitEvent waits for the page-2 event instead of matching the one
        // already recorded.
        probe.events.clear();
        new AppListLoader(5, "14", 2, store, app, false).loadList();
        awaitEvent("page 14");
        // Page 2 appends the remaining five to the same result, 20 + 5 = 25, rather than replacing
        // page 1.
        assertEquals(25, store.getResultPage("14").items.size());
        assertEquals("App 24", store.getResultPage("14").items.get(24).info.getApkPath());

        new AppListLoader(6, "featured", 1, store, app, false).loadList();
        awaitEvent("page featured");
        // The sublist path holds the key, the page and 20 per page.
        assertEquals("/api/sublist/featured/1/20/", server.requestsTo("/api/sublist/").get(0).path);
        assertEquals("App 3", store.getResultPage("featured").items.get(0).info.getApkPath());
    }

    @Test
    public void searchFindsNamesAndPackagesAndAppendsPages() {
        addApps("Weather", 21, 7);
        addApps("Clock", 2, 7);
        server.apps.add(new AppStoreServer.App(100, "com.weather.radar", "Radar", "雷达"));

        // "weather" matches the 21 Weather apps by name and Radar by its package
        // com.weather.radar; the Clock apps do not match.
        new SearchListRequest(7, "weather", 1, store, app).load();
        awaitEvent("query weather");
        assertEquals("weather", store.getQuery().keyword);
        assertEquals(20, store.getQuery().result.items.size());

        // Cleared for the same reason as in the category test: the page-2 event has the same text
        // as the page-1 one.
        probe.events.clear();
        new SearchListRequest(7, "weather", 2, store, app).load();
        awaitEvent("query weather");
        List<DownloadEntry> found = store.getQuery().result.items;
        // Page 2 adds the other two matches, 20 + 2 = 22. The package-only match comes last at
        // index 21, and getSummary holds the package name.
        assertEquals(22, found.size());
        assertEquals("com.weather.radar", found.get(21).info.getSummary());
    }

    @Test
    public void detailGivesTheServersVersionAndCommentsComeInOrder() throws Exception {
        AppStoreServer.App weather = addApps("Weather", 1, 7).get(0);
        server.comments.put(weather.id, Arrays.asList(
                new AppStoreServer.Comment(5, "ann", "Great", 5, 1000L),
                new AppStoreServer.Comment(6, "bob", "Slow", 2, 2000L)));

        // The lookup is by package only. The result goes to onAppStatus with the loader's code 8,
        // and getProgress carries the server's versionCode.
        new AppDetailLoader(8, null, weather.packageName, null, store).loadDetail();
        waitFor("the detail", () -> probe.status != null);
        assertEquals(8, probe.status.code);
        assertEquals(weather.versionCode, probe.status.item.info.getProgress());

        // An unknown package gives no status but a message with the loader's id 9.
        new AppDetailLoader(9, null, "com.example.unknown", null, store).loadDetail();
        awaitEvent("message 9");

        new CommentLoader(weather.id, 10, 1, store).loadComments();
        waitFor("the comments", () -> probe.comments != null);
        // firstVisible comes back as the app id and position as the requested page, 1 here.
        assertEquals(weather.id, probe.comments.firstVisible);
        assertEquals(1, probe.comments.position);
        List<?> comments = probe.comments.filter.getItems();
        assertEquals(2, comments.size());
        // The comment entries are TaskEntry objects whose author field holds the comment text and
        // whose url field holds the commenter, in the server's order: "Great" first, then "bob".
        assertEquals("Great", field(comments.get(0), "author"));
        assertEquals("bob", field(comments.get(1), "url"));
    }

    /** The download queue as the store's controller sets it up, over the two lists it makes. */
    private DownloadTaskManager downloads() {
        // The service's message handler is static and is set before the manager is built, as the
        // store's controller does it.
        DownloadService.setMessageHandler(new ThreadMessageHandler());
        unfinished = list(ListType.LIST_APP_DOWNLOAD_UNFINISHED);
        finished = list(ListType.LIST_APP_DOWNLOAD_FINISHED);
        DownloadTaskManager manager = new DownloadTaskManager(app);
        // Starts with no existing downloads; the manager records queued entries under unfinished
        // and moves them to finished once done.
        manager.init(new ArrayList<DownloadEntry>(), finished, unfinished);
        return manager;
    }

    private InnerList list(ListType type) {
        InnerListDao lists = app.getDatabase().getInnerListDao();
        InnerList list = new InnerList();
        list.setName(type.getTypeName());
        list.setShowName(type.getTypeShowName());
        list.setType(type.toString());
        // insert returns the new row's key, and loading by it gives back the entity with its id
        // set, which rows() filters on.
        return lists.load(lists.insert(list));
    }

    private List<String> rows(InnerList list) {
        List<String> packages = new ArrayList<>();
        // Collects the package of every LocalApp row whose list id is this list's; an empty result
        // means nothing is recorded under it.
        for (LocalApp row : app.getDatabase().getLocalAppDao().queryBuilder()
                .where(LocalAppDao.Properties.List_id.eq(list.getId())).list()) {
            packages.add(row.getPackageName());
        }
        return packages;
    }

    /** The store's entries of the apps, as the category list gives them. */
    private List<DownloadEntry> listed(List<AppStoreServer.App> apps) {
        // Only page 1 of category 14 is loaded, so the apps must all be in category 14 and number
        // at most 20; every download test adds at most three.
        new AppListLoader(5, "14", 1, store, app, false).loadList();
        awaitEvent("page 14");
        List<DownloadEntry> entries = new ArrayList<>();
        for (AppStoreServer.App added : apps) {
            // Returns the store's own entry objects, so the download manager changes the same
            // downloadState that awaitState watches.
            entries.add(store.getApp(added.packageName));
        }
        return entries;
    }

    private static File apkFile(AppStoreServer.App app) {
        // This is the path the finished APK is read from; the resume test puts its .dat and .info
        // files beside it.
        return new File(DownloadEntry.buildApkPath(app.nameEn, app.versionName));
    }

    private void awaitState(DownloadEntry entry, DownloadState state) {
        waitFor(entry.info.getSummary() + " " + state, () -> entry.downloadState == state);
    }

    @Test
    public void downloadedApkIsInstalledUnlessForced() throws Exception {
        List<AppStoreServer.App> apps = addApps("App", 2, 14);
        List<DownloadEntry> entries = listed(apps);
        DownloadTaskManager manager = downloads();

        manager.addTask(entries.get(0));
        // addTask records the row in the unfinished list at once, before the download finishes.
        assertEquals(Arrays.asList(apps.get(0).packageName), rows(unfinished));
        awaitState(entries.get(0), DownloadState.Finished);
        // On finishing, the row moves from unfinished to finished.
        assertEquals(Arrays.asList(), rows(unfinished));
        assertEquals(Arrays.asList(apps.get(0).packageName), rows(finished));
        File apk = apkFile(apps.get(0));
        assertArrayEquals(apps.get(0).apk, Files.readAllBytes(apk.toPath()));
        // A task added normally ends by starting the installer: a VIEW intent on the APK file with
        // the package-archive MIME type.
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(apk), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(install.getBooleanExtra("android.intent.extra.NOT_UNKNOWN_SOURCE", false));

        // forceAddTask downloads the same way but starts no activity afterwards.
        manager.forceAddTask(entries.get(1));
        awaitState(entries.get(1), DownloadState.Finished);
        assertArrayEquals(apps.get(1).apk, Files.readAllBytes(apkFile(apps.get(1)).toPath()));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void downloadResumesFromItsSavedHalf() throws Exception {
        AppStoreServer.App added = addApps("App", 1, 14).get(0);
        DownloadEntry entry = listed(Arrays.asList(added)).get(0);
        DownloadTaskManager manager = downloads();
        File apk = apkFile(added);
        apk.getParentFile().mkdirs();
        // With id 1 the APK has 3001 bytes, so half is 1500 and the server should be asked for
        // "bytes=1500-".
        int half = added.apk.length / 2;
        // The partial data lives in <apk>.dat and its progress in <apk>.<full length>.info, here
        // .3001.info, as two ints: the DownType ordinal, then the bytes saved.
        try (FileOutputStream out = new FileOutputStream(apk + ".dat")) {
            out.write(added.apk, 0, half);
        }
        try (DataOutputStream info = new DataOutputStream(new FileOutputStream(apk + "." + added.apk.length + ".info"))) {
            info.writeInt(DownloadProxy.DownType.FILE.ordinal());
            info.writeInt(half);
        }

        manager.addTask(entry);
        awaitState(entry, DownloadState.Finished);
        // Only the missing tail is requested.
        assertEquals("bytes=" + half + "-", server.requestsTo("/apk/").get(0).range);
        assertArrayEquals(added.apk, Files.readAllBytes(apk.toPath()));
        // The finished APK holds every byte and no .dat file stays behind.
        assertFalse(new File(apk + ".dat").exists());
    }

    @Test
    public void downloadFailsOnAPageInsteadOfTheApkWithoutNetworkAndWithoutRoom() {
        List<AppStoreServer.App> apps = addApps("App", 3, 14);
        // The first app's APK is an HTML page, which the download must reject.
        apps.get(0).apk = "<html><body>moved</body></html>".getBytes(StandardCharsets.UTF_8);
        List<DownloadEntry> entries = listed(apps);
        DownloadTaskManager manager = downloads();

        manager.addTask(entries.get(0));
        awaitState(entries.get(0), DownloadState.Failed);
        assertEquals(3, server.requestsTo("/apk/" + apps.get(0).packageName).size());

        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network the second task fails; the old network info is restored
        // afterwards, so the third task fails on space alone.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        manager.addTask(entries.get(1));
        awaitState(entries.get(1), DownloadState.Failed);
        shadowOf(connectivity).setActiveNetworkInfo(network);

        // 5.9 MiB free, less the 5 MiB that the download keeps free
        setUsableBlocks(1500);
        manager.addTask(entries.get(2));
        awaitState(entries.get(2), DownloadState.Failed);
        // Still three APK requests in all, so the second and third tasks failed without reaching
        // the server.
        assertEquals(3, server.requestsTo("/apk/").size());
        // Failed tasks stay in the unfinished list.
        assertEquals(Arrays.asList(apps.get(0).packageName, apps.get(1).packageName, apps.get(2).packageName),
                rows(unfinished));
    }

    @Test
    public void aTaskAddedAgainWhileItWaitsIsQueuedOnce() {
        List<AppStoreServer.App> apps = addApps("App", 2, 14);
        List<DownloadEntry> entries = listed(apps);
        DownloadTaskManager manager = downloads();

        manager.addTask(entries.get(0));
        manager.addTask(entries.get(1));
        // Adding the same waiting entry again records no new row.
        manager.addTask(entries.get(1));
        assertEquals(Arrays.asList(apps.get(0).packageName, apps.get(1).packageName), rows(unfinished));
        awaitState(entries.get(1), DownloadState.Finished);
        assertEquals(Arrays.asList(apps.get(0).packageName, apps.get(1).packageName), rows(finished));
    }

    @Test
    public void tasksRunOneAfterTheOtherAndARemovedTaskLeavesNothing() throws Exception {
        List<AppStoreServer.App> apps = addApps("App", 2, 14);
        // The first APK is 200000 bytes, so its progress file is <apk>.200000.info.
        apps.get(0).apk = apkBytes(200000, 1);
        List<DownloadEntry> entries = listed(apps);
        DownloadTaskManager manager = downloads();
        CountDownLatch hold = new CountDownLatch(1);
        server.apkHold = hold;

        manager.addTask(entries.get(0));
        manager.addTask(entries.get(1));
        File apk = apkFile(apps.get(0));
        File data = new File(apk + ".dat");
        File info = new File(apk + ".200000.info");
        // Waits until the info file records 100000 bytes, half the APK. Meanwhile the second task
        // is still Waiting and only one APK request has been made, so tasks run one at a time.
        waitFor("the first half", () -> DownloadCache.readSavedSize(info) == 100000);
        assertEquals(DownloadState.Waiting, entries.get(1).downloadState);
        assertEquals(1, server.requestsTo("/apk/").size());

        // The first task is removed while held. apkHold is cleared before the latch opens, so the
        // second task's request does not meet it.
        manager.removeTask(entries.get(0));
        server.apkHold = null;
        hold.countDown();
        awaitState(entries.get(1), DownloadState.Finished);
        assertEquals(Arrays.asList(), rows(unfinished));
        assertEquals(Arrays.asList(apps.get(1).packageName), rows(finished));
        // The removed task's files disappear after the removal rather than at once, so this waits
        // instead of checking once; the APK itself is never written.
        waitFor("the removed task's files", () -> !data.exists() && !info.exists());
        assertFalse(apk.exists());
    }
}
