/*
 * Drives the app store screens under Robolectric against a local store server object, the shadowed
 * package manager and, in the watch tests, a watch paired through AppHost. Each test seeds the
 * server with apps, categories or comments and the package manager with installed packages. It
 * then opens activities through open(), which keeps each controller so leave() can later pause and
 * stop that activity. Because loading happens asynchronously, tests poll with waitFor until the
 * expected rows, view states, notifications or server requests appear. Helpers find list fragments
 * by class and key, render adapter rows into a throwaway parent and collect entry titles.
 */
package com.renralia.companion.appstore;

import static com.renralia.companion.host.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.app.Notification;
import android.app.NotificationManager;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.renralia.companion.CompanionApplication;
import com.renralia.companion.R;
import com.renralia.companion.appstore.entity.DownloadEntry;
import com.renralia.companion.appstore.module.download.DownloadState;
import com.renralia.companion.appstore.ui.fragment.AbsListFragment;
import com.renralia.companion.appstore.entity.ListType;
import com.renralia.companion.appstore.ui.fragment.AppDownloadListFragment;
import com.renralia.companion.appstore.ui.fragment.AppLocalListFragment;
import com.renralia.companion.base.database.InnerList;
import com.renralia.companion.base.database.InnerListDao;
import com.renralia.companion.base.database.LocalApp;
import com.renralia.companion.base.database.LocalAppDao;
import com.renralia.standin.AppStoreServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;

import com.renralia.android.wearable.DataMap;
import com.renralia.companion.host.AppHost;
import com.renralia.companion.packagemanager.PackagePaths;
import com.renralia.standin.WatchStandIn;

import org.robolectric.shadows.ShadowPackageManager;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.File;
import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * The app store's screens and controller, from the app's start with the store server stand-in:
 * screens opened with the intents the app gives them.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStoreScreensTest {
    /**
     * The application Robolectric built for the test: CompanionApplication, or RestoredApp where a
     * test's Config names it.
     */
    private CompanionApplication app;
    /**
     * Reassigned in the middle of the error-page test, so teardown always stops the latest server
     * rather than the first one.
     */
    private AppStoreServer server;

    @Before
    public void startApp() throws Exception {
        app = (CompanionApplication) RuntimeEnvironment.getApplication();
        server = new AppStoreServer();
        // Tests that file apps under category 14 later read them from the list fragment keyed
        // "14", so the category must exist on the server before the store loads.
        server.categories.put(14, "Recommended");
        // Marks external storage as mounted and gives its directory 1,048,576 (1 << 20) total,
        // free and available blocks, so code that checks the volume sees a mounted, unfilled one.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 20, 1 << 20);
    }

    @After
    public void stopServer() {
        // Stops whichever server the field holds at the end, including one created during the
        // test.
        server.stop();
    }

    /**
     * Ids continue from the server's current app count, so repeated calls never reuse one. For
     * example, addApps("Weather", 3, 7) then addApps("Clock", 2, 7) gives ids 1–5, packages
     * com.example.app1 to app5, and titles "Weather 0" to "Weather 2", "Clock 0" and "Clock 1";
     * the title index restarts at 0 on every call.
     */
    private List<AppStoreServer.App> addApps(String name, int count, int category) {
        List<AppStoreServer.App> added = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            int id = server.apps.size() + 1;
            AppStoreServer.App app = new AppStoreServer.App(id, "com.example.app" + id, name + " " + i, "应用" + id);
            app.categoryIds.add(category);
            // The server version is 10 + id, so id 1 gives 11, above the versions 5 and 6 the
            // tests install locally; the store copy therefore counts as newer.
            app.versionCode = 10 + id;
            // The APK is 3000 + id bytes, every byte equal to the id; the first app gets 3001
            // bytes of value 1.
            app.apk = new byte[3000 + id];
            Arrays.fill(app.apk, (byte) id);
            server.apps.add(app);
            added.add(app);
        }
        return added;
    }

    /**
     * Filled by open() and read by leave(), which therefore works only on activities created
     * through open().
     */
    private final java.util.Map<Activity, ActivityController<?>> opened = new java.util.HashMap<>();

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() runs the activity through create, start and resume. A null intent becomes an
        // explicit one for the type. A given intent is retargeted with setClass, which changes the
        // caller's own Intent object but keeps its extras, action and data.
        ActivityController<T> controller = Robolectric.buildActivity(type,
                intent == null ? new Intent(app, type) : intent.setClass(app, type)).setup();
        opened.put(controller.get(), controller);
        return controller.get();
    }

    /** The user leaves the screen for another. */
    private void leave(Activity activity) {
        // Pause comes before stop, as in a real switch to another screen; the activity is not
        // destroyed, so its fragments and adapters stay readable.
        opened.get(activity).pause().stop();
    }

    /** The store as the home screen's store item opens it, once its download queue is restored. */
    private AppStoreActivity openStore() {
        AppStoreActivity store = open(AppStoreActivity.class, null);
        // Returns only once exactly two InnerList rows with a type exist, the finished and
        // unfinished download lists. If a third typed list existed, this condition would never
        // hold.
        waitFor("the download lists", () -> app.getDatabase().getInnerListDao().queryBuilder()
                .where(InnerListDao.Properties.Type.isNotNull()).count() == 2);
        return store;
    }

    @SuppressWarnings("unchecked")
    private static <F extends Fragment> F fragment(FragmentActivity activity, Class<F> type, String key) {
        // Returns the first match in the fragment manager's order. A null key accepts any instance
        // of the type; a non-null key casts the match to AbsListFragment to compare getKey(). Null
        // comes back when nothing matches, which the rows() condition allows.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment) && (key == null || key.equals(((AbsListFragment<?>) fragment).getKey()))) {
                return (F) fragment;
            }
        }
        return null;
    }

    private static ListAdapter rows(FragmentActivity activity, Class<? extends Fragment> type, String key, int count) {
        // The fragment is looked up again on every poll because it may be added or replaced after
        // the activity opens. The condition needs the fragment, an adapter and exactly the given
        // count, so a list still growing past the count or short of it keeps waiting.
        waitFor(count + " rows", () -> {
            AbsListFragment<?> list = (AbsListFragment<?>) fragment(activity, type, key);
            return list != null && list.getListView().getAdapter() != null
                    && list.getListView().getAdapter().getCount() == count;
        });
        return ((AbsListFragment<?>) fragment(activity, type, key)).getListView().getAdapter();
    }

    private static View row(ListAdapter adapter, int position) {
        // Passing no convertView makes every call build a fresh row from the adapter's current
        // data. That is why tests call row() again after a state change instead of reusing an
        // earlier view. The LinearLayout only supplies a parent for inflation.
        return adapter.getView(position, null, new LinearLayout(RuntimeEnvironment.getApplication()));
    }

    private static String text(View view, int id) {
        // Fails with a ClassCastException when the id is not a TextView, and with a
        // NullPointerException when the view has no such id.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** An app the user installed (or a system one), with its version and meta-data; the system tells of it. */
    private void install(String packageName, String label, int versionCode, Bundle metaData, boolean system) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // The version name is derived from the code; version 5 becomes "1.5".
        info.versionName = "1." + versionCode;
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        info.applicationInfo.metaData = metaData;
        // The package goes into the shadow package manager before the broadcast, so receivers that
        // query the manager on ACTION_PACKAGE_ADDED find it.
        shadowOf(app.getPackageManager()).installPackage(info);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + packageName)));
        // Running the main looper's queue delivers the broadcast to the app's receivers before
        // install() returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void setWifi() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports a connected Wi-Fi network (type WIFI, subtype 0, available), which the hourly
        // update test relies on.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Only DownloadEntry items are collected, so an index in the result equals the adapter
     * position only when no other item comes before it. The local-list tests add one to these
     * indexes to reach the row. Each title is info.getSummary(), or the package name when info is
     * null.
     */
    private static List<String> titles(ListAdapter adapter) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof DownloadEntry) {
                DownloadEntry entry = (DownloadEntry) item;
                titles.add(entry.info != null ? entry.info.getSummary() : entry.packageName);
            }
        }
        return titles;
    }

    @Test
    public void storeShowsItsSixTabsAndAnErrorPageThatRetries() {
        // 25 apps in category 14, of which the list is expected to show 20, one page as the
        // "/1/20/" sublist request in another test reads.
        addApps("App", 25, 14);
        AppStoreActivity store = openStore();
        waitFor("the tabs", () -> store.findViewById(R.id.tabs_panel).getVisibility() == View.VISIBLE);
        assertEquals(6, ((android.support.v4.view.ViewPager) store.findViewById(R.id.viewpager)).getAdapter().getCount());
        ListAdapter apps = rows(store, com.renralia.companion.appstore.ui.fragment.ReFlashListFragment.class, "14", 20);
        // Asserts what info.getApkPath() returns for the first entry, which here is the app's
        // title.
        assertEquals("App 0", ((DownloadEntry) apps.getItem(0)).info.getApkPath());
        assertEquals("App 0", text(row(apps, 0), R.id.tv_main_list_title));

        // With the server stopped, a fresh store screen cannot load its categories, so it should
        // show the error page instead of the tabs.
        server.stop();
        leave(store);
        AppStoreActivity second = open(AppStoreActivity.class, null);
        waitFor("the error page", () -> second.findViewById(R.id.error_page).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, second.findViewById(R.id.tabs_panel).getVisibility());
        // The constructor throws IOException, which this test method does not declare, so it is
        // rethrown unchecked. The replacement server gets the same category, so the retry can
        // bring the tabs back.
        try {
            server = new AppStoreServer();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        server.categories.put(14, "Recommended");
        // Clicking the error page is what starts the reload; the tabs are then expected and the
        // error page hidden.
        second.findViewById(R.id.error_page).performClick();
        waitFor("the tabs again", () -> second.findViewById(R.id.tabs_panel).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, second.findViewById(R.id.error_page).getVisibility());
    }

    @Test
    public void aRowDownloadsShowsProgressAndInstalls() throws Exception {
        AppStoreServer.App added = addApps("App", 1, 14).get(0);
        // A 200,000-byte APK, much larger than the default, together with a latch the server is
        // given. The test releases the latch only after checking the in-progress views, and until
        // then the download is expected to stay Downloading.
        added.apk = new byte[200000];
        CountDownLatch hold = new CountDownLatch(1);
        server.apkHold = hold;
        AppStoreActivity store = openStore();
        ListAdapter apps = rows(store, com.renralia.companion.appstore.ui.fragment.ReFlashListFragment.class, "14", 1);
        DownloadEntry entry = (DownloadEntry) apps.getItem(0);
        View row = row(apps, 0);
        assertEquals(app.getString(R.string.app_download), text(row, R.id.app_list_item_opt2));

        row.findViewById(R.id.app_list_item_opt2).performClick();
        // Both parts are needed: the state shows the app started the download, and the request log
        // shows the server was actually asked for the APK.
        waitFor("the download", () -> entry.downloadState == DownloadState.Downloading
                && !server.requestsTo("/apk/").isEmpty());
        // A fresh row is rendered so the button text and progress panel reflect the Downloading
        // state rather than the state at the first render.
        row = row(apps, 0);
        assertEquals(app.getString(R.string.app_cancle), text(row, R.id.app_list_item_opt2));
        assertEquals(View.VISIBLE, row.findViewById(R.id.downloading_progress_panel).getVisibility());
        assertEquals(View.VISIBLE, store.findViewById(R.id.mine_app_tip).getVisibility());
        MineAppActivity mine = open(MineAppActivity.class, null);
        // The download tab on the My Apps screen counts the one running download.
        assertEquals("1", text(mine.findViewById(android.R.id.content), R.id.tab_downlaod_app_count));

        hold.countDown();
        waitFor("the finished download", () -> entry.downloadState == DownloadState.Finished);
        // When the download finishes, the app starts a view intent with the APK MIME type by
        // itself, before any click.
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        View finished = row(apps, 0);
        assertEquals(app.getString(R.string.app_install), text(finished, R.id.app_list_item_opt2));
        // Clicking Install on the finished row starts a second such intent, with the same data URI
        // as the automatic one.
        finished.findViewById(R.id.app_list_item_opt2).performClick();
        assertEquals(install.getData(), shadowOf(app).getNextStartedActivity().getData());
    }

    @Test
    public void aRowOpensItsDetailWithCommentsAndItsButtonDownloads() {
        AppStoreServer.App added = addApps("Weather", 1, 14).get(0);
        added.versionName = "2.5";
        // Ratings 5 and 2 average to (5 + 2) / 2 = 3.5, the value the detail screen is expected to
        // show.
        server.comments.put(added.id, Arrays.asList(
                new AppStoreServer.Comment(5, "ann", "Great", 5, 1000L),
                new AppStoreServer.Comment(6, "bob", "Slow", 2, 2000L)));
        AppStoreActivity store = openStore();
        ListAdapter apps = rows(store, com.renralia.companion.appstore.ui.fragment.ReFlashListFragment.class, "14", 1);
        AbsListFragment<?> list = fragment(store, com.renralia.companion.appstore.ui.fragment.ReFlashListFragment.class, "14");
        ListView listView = (ListView) list.getListView();
        // The item click only starts the detail intent, whose "_id" extra carries the package
        // name; the test then opens that same intent itself.
        listView.performItemClick(row(apps, 0), 0, 0);
        Intent opened = shadowOf(store).getNextStartedActivity();
        assertEquals(AppDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(added.packageName, opened.getStringExtra("_id"));

        AppDetailActivity detail = open(AppDetailActivity.class, opened);
        // Waits until both comments are laid out as children of the comments container, in server
        // order, so the first child is ann's.
        waitFor("the comments", () -> ((LinearLayout) detail.findViewById(R.id.app_detail_comments)).getChildCount() == 2);
        assertEquals("Weather 0", text(detail.findViewById(android.R.id.content), R.id.app_detail_title));
        assertEquals("2.5", text(detail.findViewById(android.R.id.content), R.id.app_detail_version));
        assertEquals("3.5", text(detail.findViewById(android.R.id.content), R.id.app_detail_rating));
        View first = ((LinearLayout) detail.findViewById(R.id.app_detail_comments)).getChildAt(0);
        assertEquals("ann", text(first, R.id.comment_name));
        assertEquals("Great", text(first, R.id.comment_content));

        detail.findViewById(R.id.app_detail_button).performClick();
        // The detail button downloads by requesting this app's APK path on the server.
        waitFor("the APK request", () -> !server.requestsTo("/apk/" + added.packageName).isEmpty());
    }

    @Test
    public void searchShowsResultsKeepsHistorySearchesAgainAndClears() {
        // Category 7 has no name on the server; the search is expected to give four adapter rows
        // for the three "Weather" apps. The search term is lower case while the titles are
        // capitalised.
        addApps("Weather", 3, 7);
        addApps("Clock", 2, 7);
        AppSearchActivity search = open(AppSearchActivity.class, null);
        ((EditText) search.findViewById(R.id.search_input)).setText("weather");
        search.findViewById(R.id.btn_search).performClick();
        rows(search, com.renralia.companion.appstore.ui.fragment.SearchFragment.class, null, 4);
        // The search term is stored under "search_history" in a preferences file of the same name.
        assertEquals("weather", app.getSharedPreferences("search_history", Context.MODE_PRIVATE)
                .getString("search_history", ""));

        // A second search screen reads that stored history and shows one entry. Clicking the entry
        // searches again, so the server sees a second search request with k = "weather".
        AppSearchActivity again = open(AppSearchActivity.class, null);
        LinearLayout history = (LinearLayout) again.findViewById(R.id.search_history);
        assertEquals(1, history.getChildCount());
        history.getChildAt(0).performClick();
        waitFor("the second search", () -> server.requestsTo("/store/search.json").size() == 2);
        assertEquals("weather", server.requestsTo("/store/search.json").get(1).query.get("k"));

        // Clearing hides the history view and leaves an empty string under the key.
        again.findViewById(R.id.clear_history).performClick();
        assertEquals(View.GONE, history.getVisibility());
        assertEquals("", app.getSharedPreferences("search_history", Context.MODE_PRIVATE)
                .getString("search_history", ""));
    }

    @Test
    public void settingsSwitchesWriteTheirKeysAndTheRowOpensTheWatchVersionList() {
        AppStoreSettingActivity settings = open(AppStoreSettingActivity.class, null);
        int[] switches = {R.id.switch_auto_update, R.id.switch_auto_delete, R.id.switch_notify_update};
        for (int id : switches) {
            settings.findViewById(id).performClick();
        }
        // The default passed to getBoolean is true, so each assert passes only if the click
        // actually wrote false. A key that was never written would fail the assert.
        for (String key : new String[] {"wifi_auto_update", "delete_apk_when_installed", "enable_update_notify"}) {
            assertFalse(key, PreferenceManager.getDefaultSharedPreferences(app).getBoolean(key, true));
        }
        // The watch version row is expected to start LocalAppActivity.
        settings.findViewById(R.id.check_fitwear_version).performClick();
        assertEquals(LocalAppActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void listAndPictureScreensShowWhatTheirExtrasSay() {
        AppStoreServer.App added = addApps("Fresh", 1, 3).get(0);
        added.sublists.add("new");
        // Title and list come from the extras: "list_name" labels the screen and "list_type"
        // selects the sublist, requested as page 1 with size 20.
        AppStoreListActivity list = open(AppStoreListActivity.class,
                new Intent().putExtra("list_name", "New apps").putExtra("list_type", "new"));
        assertEquals("New apps", text(list.findViewById(android.R.id.content), R.id.app_store_title));
        ListAdapter apps = rows(list, com.renralia.companion.appstore.ui.fragment.AppListFragment.class, "new", 1);
        assertEquals("Fresh 0", ((DownloadEntry) apps.getItem(0)).info.getApkPath());
        assertEquals("/api/sublist/new/1/20/", server.requestsTo("/api/sublist/").get(0).path);

        // num_id 1 is a zero-based index into three URLs, shown as "2/3".
        BigPictureActivity pictures = open(BigPictureActivity.class, new Intent().putExtra("num_id", 1)
                .putStringArrayListExtra("bigPicURLList", new ArrayList<>(Arrays.asList(
                        "http://apps.example/s1.png", "http://apps.example/s2.png", "http://apps.example/s3.png"))));
        assertEquals("2/3", text(pictures.findViewById(android.R.id.content), R.id.indicator));
        View pager = pictures.findViewById(R.id.viewPager_photos);
        // A down then an up at the same point, 50 ms apart, forms a tap, which is expected to
        // close the picture screen.
        pager.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 10, 10, 0));
        assertTrue(pictures.isFinishing());
    }

    @Test
    public void myAppsListsInstalledAppsWithUpdatesUninstallAndDownloadRows() {
        AppStoreServer.App listed = addApps("App", 1, 14).get(0);
        // The listed app is installed locally at version 5 while the server offers 11, so it
        // should show an update once the store listing is known.
        install(listed.packageName, "Listed", 5, null, false);
        install("com.other.notes", "Notes", 3, null, false);
        install("com.android.system", "System", 1, null, true);
        MineAppActivity mine = open(MineAppActivity.class, null);
        // Four rows for the three names checked; the system-flagged package is not among those
        // asserted.
        ListAdapter local = rows(mine, AppLocalListFragment.class, null, 4);
        assertTrue(titles(local).containsAll(Arrays.asList(listed.packageName, "com.other.notes", app.getPackageName())));
        leave(mine);

        // Opening the store fetches the server listing. Only after that does a reopened My Apps
        // screen show the Update button and a local count of "1".
        AppStoreActivity store = openStore();
        rows(store, com.renralia.companion.appstore.ui.fragment.ReFlashListFragment.class, "14", 1);
        leave(store);
        MineAppActivity again = open(MineAppActivity.class, null);
        local = rows(again, AppLocalListFragment.class, null, 4);
        int updated = titles(local).indexOf(listed.packageName) + 1;
        View update = row(local, updated);
        assertEquals(View.VISIBLE, update.findViewById(R.id.app_list_item_opt1).getVisibility());
        assertEquals(app.getString(R.string.app_update), text(update, R.id.app_list_item_opt1));
        assertEquals("1", text(again.findViewById(android.R.id.content), R.id.tab_local_app_count));

        View notes = row(local, titles(local).indexOf("com.other.notes") + 1);
        notes.findViewById(R.id.app_list_item_opt2).performClick();
        // Uninstall on an ordinary app starts the DELETE action with that app's package URI.
        Intent delete = shadowOf(again).getNextStartedActivity();
        assertEquals("android.intent.action.DELETE", delete.getAction());
        assertEquals(Uri.parse("package:com.other.notes"), delete.getData());

        CountDownLatch hold = new CountDownLatch(1);
        server.apkHold = hold;
        update.findViewById(R.id.app_list_item_opt1).performClick();
        // This entry object is watched through the cancel, the failed download and the retry that
        // follow, so its state changes must land on the same object.
        DownloadEntry entry = (DownloadEntry) local.getItem(updated);
        waitFor("the download", () -> entry.downloadState == DownloadState.Downloading);
        android.support.v4.view.ViewPager pages = (android.support.v4.view.ViewPager) again.findViewById(R.id.viewpager);
        // Page 1 of the My Apps pager holds the download list; page 0 holds the local list.
        pages.setCurrentItem(1);
        ListAdapter downloads = rows(again, AppDownloadListFragment.class, null, 1);
        assertEquals(app.getString(R.string.app_cancle), text(row(downloads, 0), R.id.app_list_item_opt2));
        row(downloads, 0).findViewById(R.id.app_list_item_opt2).performClick();
        // The latch is released after the cancel click, so the list emptying to zero rows shows
        // the cancel took effect while the download was still held.
        hold.countDown();
        rows(again, AppDownloadListFragment.class, null, 0);

        // HTML bytes instead of an APK, sent without a hold, are expected to end the next download
        // in the Failed state.
        listed.apk = "<html>gone</html>".getBytes();
        server.apkHold = null;
        pages.setCurrentItem(0);
        rows(again, AppLocalListFragment.class, null, 4);
        row(local, updated).findViewById(R.id.app_list_item_opt1).performClick();
        waitFor("the failed download", () -> entry.downloadState == DownloadState.Failed);
        pages.setCurrentItem(1);
        downloads = rows(again, AppDownloadListFragment.class, null, 1);
        assertEquals(app.getString(R.string.app_download_retry), text(row(downloads, 0), R.id.app_list_item_opt1));
        // Valid-size content is restored before Retry, so the retried download should finish.
        listed.apk = new byte[5000];
        row(downloads, 0).findViewById(R.id.app_list_item_opt1).performClick();
        waitFor("the finished download", () -> entry.downloadState == DownloadState.Finished);
        // Finishing starts an install intent on its own. Clearing it makes the next started intent
        // the one from the Install click.
        shadowOf(app).clearNextStartedActivities();
        View finished = row(downloads, 0);
        assertEquals(app.getString(R.string.app_install), text(finished, R.id.app_list_item_opt2));
        finished.findViewById(R.id.app_list_item_opt2).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void watchVersionListShowsAppsWithoutWatchPartAndReplacesAll() {
        List<AppStoreServer.App> apps = addApps("App", 2, 14);
        // An empty meta-data Bundle means these packages have no watch-part key.
        install(apps.get(0).packageName, "First", 5, new Bundle(), false);
        install(apps.get(1).packageName, "Second", 6, new Bundle(), false);
        Bundle watchPart = new Bundle();
        // Only this package carries the watch-part meta-data key, so it is expected to be left out
        // of the watch version list.
        watchPart.putInt("com.renralia.fitwear.app", 1);
        install("com.example.withwatch", "Watch app", 1, watchPart, false);
        // Opening and leaving the store fills the app's store listing, which the list below
        // depends on.
        leave(openStore());
        LocalAppActivity local = open(LocalAppActivity.class, null);
        ListView list = (ListView) local.findViewById(R.id.lv_main_items);
        waitFor("the watch version list", () -> list.getAdapter().getCount() == 2);
        List<String> shown = titles(list.getAdapter());
        assertTrue(shown.containsAll(Arrays.asList(apps.get(0).packageName, apps.get(1).packageName)));
        // The entry's info.getProgress() is expected to equal the server's versionCode, 11 for the
        // first app.
        assertEquals(apps.get(0).versionCode, ((DownloadEntry) list.getAdapter().getItem(shown.indexOf(apps.get(0).packageName))).info.getProgress());

        // The list's action button replaces all shown apps, so the server should see at least two
        // APK requests.
        local.findViewById(R.id.app_opt).performClick();
        waitFor("both APKs", () -> server.requestsTo("/apk/").size() >= 2);
    }

    /** The app started over the download lists that its last run left: the lists, three rows and one APK. */
    public static class RestoredApp extends CompanionApplication {
        @Override
        public void onCreate() {
            // The rows are written before super.onCreate(), so they are already in the database
            // when the app's own startup reads it.
            InnerListDao lists = getDatabase().getInnerListDao();
            long[] ids = new long[2];
            // Index 0 is the finished list and index 1 the unfinished one; the third column of
            // each app row below picks one of them.
            ListType[] types = {ListType.LIST_APP_DOWNLOAD_FINISHED, ListType.LIST_APP_DOWNLOAD_UNFINISHED};
            for (int i = 0; i < 2; i++) {
                InnerList list = new InnerList();
                list.setName(types[i].getTypeName());
                list.setShowName(types[i].getTypeShowName());
                list.setType(types[i].toString());
                ids[i] = lists.insert(list);
            }
            // Kept and Lost sit in the finished list and Half in the unfinished one.
            String[][] apps = {{"com.example.kept", "Kept", "0"}, {"com.example.lost", "Lost", "0"}, {"com.example.half", "Half", "1"}};
            for (String[] row : apps) {
                LocalApp localApp = new LocalApp();
                localApp.setPackageName(row[0]);
                localApp.setName(row[1]);
                localApp.setVersion("1.0");
                localApp.setApkUrl("http://apps.example/apk/" + row[0]);
                localApp.setListId((int) ids[Integer.parseInt(row[2])]);
                getDatabase().getLocalAppDao().insert(localApp);
            }
            // Only Kept gets a file at its APK path, an empty one; Lost is a finished entry with
            // no APK on disk.
            File kept = new File(DownloadEntry.buildApkPath("Kept", "1.0"));
            kept.getParentFile().mkdirs();
            try {
                kept.createNewFile();
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
            super.onCreate();
        }
    }

    @Test
    @Config(application = RestoredApp.class)
    public void restoredDownloadsShowFinishedAndFailedAndAnApkLessRowGoes() throws Exception {
        LocalAppDao rows = app.getDatabase().getLocalAppDao();
        MineAppActivity mine = open(MineAppActivity.class, null);
        ((android.support.v4.view.ViewPager) mine.findViewById(R.id.viewpager)).setCurrentItem(1);
        // Two rows survive: Kept as finished and Half as failed, in that order.
        ListAdapter downloads = rows(mine, AppDownloadListFragment.class, null, 2);
        assertEquals(Arrays.asList("com.example.kept", "com.example.half"), titles(downloads));
        assertEquals("下载完成", text(row(downloads, 0), R.id.app_intro));
        assertEquals("下载失败", text(row(downloads, 1), R.id.app_intro));
        // Lost's database row is gone too, leaving two of the three inserted rows.
        assertEquals(2, rows.queryBuilder().count());
    }

    @Test
    public void anHourOnWifiNotifiesNewerAppsQueuesThemAndTheNotificationOpensMyApps() {
        setWifi();
        AppStoreServer.App newer = addApps("App", 1, 14).get(0);
        // Installed at version 5 while the server has 11, so the update check should find a newer
        // version.
        install(newer.packageName, "Newer", 5, new Bundle(), false);
        AppStoreActivity store = openStore();
        // rows() itself waits for the single store row and returns a non-null adapter, so this
        // condition holds as soon as that row appears.
        waitFor("the installed apps", () -> rows(store, com.renralia.companion.appstore.ui.fragment.ReFlashListFragment.class, "14", 1) != null);
        // Advances the main looper's clock by an hour, so any work scheduled an hour ahead runs
        // now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification 292 names the app by its label, while notification 293 names it by package.
        // A download of the APK is expected between the two.
        waitFor("the update notification", () -> shadowOf(notifications).getNotification(292) != null);
        Notification update = shadowOf(notifications).getNotification(292);
        assertTrue(update.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("Newer"));
        waitFor("the queued download", () -> !server.requestsTo("/apk/" + newer.packageName).isEmpty());
        waitFor("the watch version notification", () -> shadowOf(notifications).getNotification(293) != null);
        assertTrue(shadowOf(notifications).getNotification(293).extras.getCharSequence(Notification.EXTRA_TEXT)
                .toString().contains(newer.packageName));

        // The notification's PendingIntent is opened as a store intent, which then forwards to
        // MineAppActivity.
        Intent tapped = shadowOf(update.contentIntent).getSavedIntent();
        AppStoreActivity fromNotification = open(AppStoreActivity.class, tapped);
        assertEquals(MineAppActivity.class.getName(),
                shadowOf(fromNotification).getNextStartedActivity().getComponent().getClassName());
    }

    /** Installs com.example.watchpart, whose watch part is described by watchPartResources. */
    private void installWatchPart() {
        Bundle watchPart = new Bundle();
        // getXml in watchPartResources ignores the id it is given, so this value only has to be
        // present under the key.
        watchPart.putInt("com.renralia.fitwear.app", 0x7f0f0001);
        // Registered before install(), so receivers handling the package-added broadcast can load
        // this package's resources.
        ShadowPackageManager.resources.put("com.example.watchpart", watchPartResources());
        install("com.example.watchpart", "Watch part", 2, watchPart, false);
    }

    /** The wearable description a package with a watch part carries: its APK is the asset lc.txt. */
    private Resources watchPartResources() {
        Resources own = app.getResources();
        // Built on the app's own assets and configuration; only getXml behaves differently.
        return new Resources(app.getAssets(), own.getDisplayMetrics(), own.getConfiguration()) {
            @Override
            public XmlResourceParser getXml(int id) {
                try {
                    // A new parser over the same fixed XML is made for every call, so each reader
                    // starts at the beginning.
                    XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
                    parser.setInput(new StringReader("<wearableApp package=\"com.example.watchpart\">"
                            + "<path>lc.txt</path></wearableApp>"));
                    // The proxy forwards every call to the pull parser by reflection. close is
                    // answered with null instead, because XmlPullParser declares no close method
                    // to forward to.
                    return (XmlResourceParser) Proxy.newProxyInstance(getClass().getClassLoader(),
                            new Class<?>[] {XmlResourceParser.class}, (proxy, method, args) ->
                                    method.getName().equals("close") ? null : method.invoke(parser, args));
                } catch (XmlPullParserException e) {
                    throw new IllegalStateException(e);
                }
            }
        };
    }

    @Test
    public void packageEventsReachTheLocalListAndTheWatch() throws Exception {
        WatchStandIn watch = AppHost.pairWatch(app);
        // Notes has no watch-part meta-data, yet its removal is still expected to reach the watch.
        install("com.other.notes", "Notes", 3, null, false);
        MineAppActivity mine = open(MineAppActivity.class, null);
        rows(mine, AppLocalListFragment.class, null, 3);

        shadowOf(app.getPackageManager()).removePackage("com.other.notes");
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.other.notes")));
        // After the removal broadcast, the local list drops from three rows to two.
        ListAdapter local = rows(mine, AppLocalListFragment.class, null, 2);
        assertFalse(titles(local).contains("com.other.notes"));
        String removedPath = "wear:" + PackagePaths.buildPath("com.other.notes");
        waitFor("the removal on the watch", () -> watch.lastDataItem(removedPath) != null);
        // The removed package's data item carries status 1, and the added one carries status 0
        // plus a single asset.
        assertEquals(1, DataMap.fromByteArray(watch.lastDataItem(removedPath).getData()).getInt("status"));

        installWatchPart();
        rows(mine, AppLocalListFragment.class, null, 3);
        String addedPath = "wear:" + PackagePaths.buildPath("com.example.watchpart");
        waitFor("the package on the watch", () -> watch.lastDataItem(addedPath) != null);
        assertEquals(0, DataMap.fromByteArray(watch.lastDataItem(addedPath).getData()).getInt("status"));
        assertEquals(1, watch.lastDataItem(addedPath).assets.length);
    }

    @Test
    public void aWatchAppInstalledAndRemovedReachesTheWatchWithNoStoreScreenOpened() throws Exception {
        WatchStandIn watch = AppHost.pairWatch(app);
        // No store screen is open, so the broadcast receivers alone must deliver the install and
        // the removal.
        installWatchPart();
        String path = "wear:" + PackagePaths.buildPath("com.example.watchpart");
        waitFor("the package on the watch", () -> watch.lastDataItem(path) != null);
        assertEquals(0, DataMap.fromByteArray(watch.lastDataItem(path).getData()).getInt("status"));
        assertEquals(1, watch.lastDataItem(path).assets.length);

        shadowOf(app.getPackageManager()).removePackage("com.example.watchpart");
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.watchpart")));
        // The data item path stays the same, so the removal appears as its status changing from 0
        // to 1.
        waitFor("the removal on the watch", () ->
                DataMap.fromByteArray(watch.lastDataItem(path).getData()).getInt("status") == 1);
    }

    @Test
    public void theWatchsAppListGetsThePhonesWatchAppsAndLosesTheOthers() throws Exception {
        WatchStandIn watch = AppHost.pairWatch(app);
        installWatchPart();
        String kept = "wear:" + PackagePaths.buildPath("com.example.watchpart");
        String gone = "wear:" + PackagePaths.buildPath("com.example.gone");
        // The watch sends a colon-separated list of package names, signed with the key AppKeyGen
        // gives for this app's package.
        watch.sendMessage(app.getPackageName(), com.renralia.android.wearable.AppKeyGen.getAppKey(app, app.getPackageName()).signature,
                "/apks/sendapplist", "com.example.gone:com.example.watchpart".getBytes());
        waitFor("the list's answer on the watch", () -> watch.lastDataItem(gone) != null && watch.lastDataItem(kept) != null);
        // A package the watch listed but the phone lacks gets status 1; the phone's own watch app
        // gets status 0.
        assertEquals(1, DataMap.fromByteArray(watch.lastDataItem(gone).getData()).getInt("status"));
        assertEquals(0, DataMap.fromByteArray(watch.lastDataItem(kept).getData()).getInt("status"));
    }
}
