/*
 * Checks the home screen through first start, linked and unlinked states, notification access,
 * grid and menu navigation, contact sync and config fetching. Helpers set up the preconditions in
 * a fixed order. pairWatch pairs the WatchStandIn once per test and waits for WatchMessenger to
 * connect. grantAccess writes NService into the secure setting. DeviceSettings.markStarted skips
 * the first-start guide. Only then does open build MainActivity from the launcher intent. answer
 * plays back the watch's replies, sent reads what the app sent from watch.messages, and
 * nextStarted reads started screens from the application shadow.
 */
package com.renralia.companion;

import static com.renralia.companion.host.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.renralia.android.wearable.AppKeyGen;
import com.renralia.android.wearable.protocol.messages.MessageRequest;
import com.renralia.companion.appstore.AppStoreActivity;
import com.renralia.companion.bean.ContactInfo;
import com.renralia.companion.contacts.ContactManager;
import com.renralia.companion.host.AppHost;
import com.renralia.companion.host.ContactsHost;
import com.renralia.companion.message.QuickSMSActivity;
import com.renralia.companion.more.MoreActivity;
import com.renralia.companion.more.NotificationActivity;
import com.renralia.companion.record.RecorderActivity;
import com.renralia.companion.settings.DeviceSettings;
import com.renralia.companion.watchface.NewWatchFaceActivity;
import com.renralia.standin.MakerSites;
import com.renralia.standin.WatchStandIn;
import com.renralia.stream.NService;
import com.renralia.watch.WatchMessenger;
import com.renralia.watch.common.ByteEncoder;
import com.renralia.wear.companion.setup.DevicePref;
import com.renralia.wear.companion.setup.SetupActivity;
import com.renralia.wear.util.ContactListSerializer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * The home screen, MainActivity, opened by the launcher intent from the app's start with the watch
 * stand-in paired and (but where said) notification access granted.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * The device saved under this address before opening must come back as the setup intent's
     * "pair_device_address".
     */
    private static final String WATCH_ADDRESS = "AA:BB:CC:DD:EE:02";
    private Application app;
    /**
     * This stays null until pairWatch runs. The guard makes pairing happen once per test, so
     * watchModel followed by openLinked pairs a single watch.
     */
    private WatchStandIn watch;

    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
    }

    private void pairWatch() {
        if (watch == null) {
            watch = AppHost.pairWatch(app);
            waitFor("the connection", () -> WatchMessenger.getInstance().isConnected());
        }
    }

    /** The watch goes; the phone's link reports it once its 2.5 s for a reconnection have passed. */
    private void watchLeaves(MainActivity home) {
        watch.leave();
        // idle runs tasks already due. The three seconds that follow pass the reconnection window,
        // after which the home must show the unlinked status.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitFor("the unlinked home", () -> home.findViewById(R.id.fl_status_unlink).getVisibility() == View.VISIBLE);
    }

    /** The user's part in the settings: notification access for NService. */
    private void grantAccess() {
        // The setting holds the flattened component name of NService alone, replacing whatever was
        // there before.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, NService.class).flattenToString());
    }

    private MainActivity open() {
        // The same intent a launcher would send, so MainActivity sees the real entry path.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    /** A later start, access granted: the home once it shows the watch linked. */
    private MainActivity openLinked() {
        pairWatch();
        grantAccess();
        // markStarted must come before open. Otherwise the welcome guide shows instead of
        // layout_main, as in firstStartGuidesToPairing.
        DeviceSettings.markStarted(app);
        MainActivity home = open();
        waitFor("the linked home", () -> home.findViewById(R.id.rl_status_linked).getVisibility() == View.VISIBLE);
        return home;
    }

    private void answer(String path, String data) throws Exception {
        watch.sendMessage(app.getPackageName(), AppKeyGen.getAppKey(app, app.getPackageName()).signature, path, data.getBytes());
    }

    private void watchModel(String model) throws Exception {
        pairWatch();
        answer("/companion/get_watch_model", model);
        // The test waits until the model is stored, so a home opened afterwards already sees it.
        waitFor("the watch's model", () -> model.equals(DeviceSettings.getWatchModel(app)));
    }

    private static String text(Activity root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private SharedPreferences linkPrefs() {
        // These are the shared preferences the app keeps its link state in. Tests read them to
        // check that state, and seed them to fake an earlier link.
        return app.getSharedPreferences("isConnected", Context.MODE_PRIVATE);
    }

    /**
     * Keeps every message for the path in the order sent. Unlike lastMessage, this lets repeats be
     * counted.
     */
    private List<MessageRequest> sent(String path) {
        List<MessageRequest> found = new ArrayList<>();
        for (MessageRequest message : watch.messages) {
            if (message.getPath().equals(path)) {
                found.add(message);
            }
        }
        return found;
    }

    private String nextStarted() {
        // Each call consumes the next started intent. It returns null when nothing was started,
        // which is how the tests prove a click was blocked.
        Intent intent = shadowOf(app).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /** The menu's view, once the menu button has shown it. */
    private View menu(MainActivity home) {
        // Each call clicks the menu button again, then takes the content view of the latest popup
        // window.
        home.findViewById(R.id.iv_ab_setting).performClick();
        return shadowOf(app).getLatestPopupWindow().getContentView();
    }

    @Test
    public void firstStartGuidesToPairing() {
        // In a fresh app state, the first-start flag must be set.
        assertTrue(DeviceSettings.isFirstStart(app));
        grantAccess();
        MainActivity home = open();
        assertEquals(View.VISIBLE, home.findViewById(R.id.layout_guide_welcome).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.layout_main).getVisibility());
        View start = home.findViewById(R.id.btn_start);
        // The start button stays invisible at first and must be visible once the screen has been
        // shown for 1500 ms.
        assertEquals(View.INVISIBLE, start.getVisibility());
        AppHost.showFor(home, 1500);
        assertEquals(View.VISIBLE, start.getVisibility());

        start.performClick();
        assertEquals(View.GONE, home.findViewById(R.id.layout_guide_welcome).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.layout_guide_info).getVisibility());
        home.findViewById(R.id.btn_pair).performClick();
        Intent setup = shadowOf(app).getNextStartedActivity();
        assertEquals(SetupActivity.class.getName(), setup.getComponent().getClassName());
        assertTrue(setup.getBooleanExtra("pair_new_device", false));
        // Following the guide to pairing clears the first-start flag.
        assertFalse(DeviceSettings.isFirstStart(app));
    }

    @Test
    public void linkedHomeSetsUpTheWatchAndShowsItLeaving() throws Exception {
        MainActivity home = openLinked();
        assertEquals(View.VISIBLE, home.findViewById(R.id.layout_main).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.fl_status_unlink).getVisibility());
        assertEquals(app.getString(R.string.bluetooth_connect), text(home, R.id.tv_isconneted));
        // Each of these paths must reach the watch at least once after it links.
        String[] paths = {"/companion/set_watch_time", "/companion/sync_glance_info", "/companion/sync_watchface_info",
                "/companion/get_watch_model", "/companion/get_watch_shape", "/apks/getapplist"};
        waitFor("what the watch gets", () -> Arrays.stream(paths).allMatch(path -> watch.lastMessage(path) != null));
        JSONObject time = new JSONObject(new String(watch.lastMessage("/companion/set_watch_time").getData()));
        Calendar now = Calendar.getInstance();
        assertEquals(now.get(Calendar.YEAR), time.getInt("year"));
        // Calendar.MONTH counts from 0 and is compared directly, so the payload's month is 0-based
        // too: March is sent as 2.
        assertEquals(now.get(Calendar.MONTH), time.getInt("month"));
        assertEquals(now.get(Calendar.DATE), time.getInt("day"));
        assertTrue(time.has("hour") && time.has("minute"));
        // ZONE_OFFSET is the raw offset in milliseconds, with no daylight saving added.
        assertEquals(now.get(Calendar.ZONE_OFFSET), time.getInt("zone_offset"));
        assertEquals(TimeZone.getDefault().getID(), time.getString("timeZoneId"));
        assertTrue(linkPrefs().getBoolean("isBuleToothConnected", false));
        // With no watch model answered in this test, the quick-message entry stays hidden.
        // menuOpensItsScreensSyncsAppsAndDisconnects shows it once a model is stored.
        assertEquals(View.GONE, menu(home).findViewById(R.id.edit_com_mesg).getVisibility());

        watchLeaves(home);
        assertEquals(View.GONE, home.findViewById(R.id.rl_status_linked).getVisibility());
        assertEquals(app.getString(R.string.bluetooth_disconnect), text(home, R.id.tv_isconneted));
        assertFalse(linkPrefs().getBoolean("isBuleToothConnected", true));
    }

    @Test
    public void aClosedHomeHearsNoMoreOfTheWatch() {
        pairWatch();
        grantAccess();
        DeviceSettings.markStarted(app);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class, launch).setup();
        waitFor("the linked home", () -> home.get().findViewById(R.id.rl_status_linked).getVisibility() == View.VISIBLE);
        // The home is destroyed before the watch leaves. The test asserts nothing more; it passes
        // if the looper drains without an error after the destroyed home's link is lost.
        home.pause().stop().destroy();
        watch.leave();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitFor("the app's own listener", () -> !WatchMessenger.getInstance().isConnected());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void withoutAccessTheHomeAsksForItAndRestartsOnceGranted() {
        pairWatch();
        DeviceSettings.markStarted(app);
        MainActivity home = open();
        View authorized = home.findViewById(R.id.btn_authorized);
        // isShown is true only when the view and all its ancestors are visible, so this waits for
        // the whole authorization layout.
        waitFor("the authorization view", () -> authorized.isShown());
        assertEquals(View.GONE, home.findViewById(R.id.layout_main).getVisibility());

        authorized.performClick();
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS",
                shadowOf(app).getNextStartedActivity().getAction());
        grantAccess();
        // notifyChange alerts observers of the setting. The home answers by starting MainActivity
        // again, which the next started intent must show.
        app.getContentResolver().notifyChange(Settings.Secure.getUriFor("enabled_notification_listeners"), null);
        shadowOf(Looper.getMainLooper()).idle();
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        MainActivity again = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        waitFor("the linked home", () -> again.findViewById(R.id.rl_status_linked).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, again.findViewById(R.id.layout_main).getVisibility());
    }

    @Test
    public void gridOpensItsScreensAndTheWatchScreensOnlyWhileLinked() {
        // The device is saved before the home opens, so the linked-status click can carry its
        // address to setup.
        new DevicePref(app).saveDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(WATCH_ADDRESS));
        MainActivity home = openLinked();
        GridView grid = (GridView) home.findViewById(R.id.gv_main_items);
        assertEquals(6, grid.getCount());
        Class<?>[] screens = {NotificationActivity.class, NewWatchFaceActivity.class, CardManageActivity.class,
                WatchBattreyActivity.class, AppStoreActivity.class, ScreenShotActivity.class};
        for (int i = 0; i < screens.length; i++) {
            // Items are clicked with no view, using position and id i. The order of screens above
            // is the grid's order.
            grid.performItemClick(null, i, i);
            assertEquals(screens[i].getName(), nextStarted());
        }
        home.findViewById(R.id.iv_status_linked).performClick();
        Intent setup = shadowOf(app).getNextStartedActivity();
        assertEquals(SetupActivity.class.getName(), setup.getComponent().getClassName());
        assertFalse(setup.getBooleanExtra("pair_new_device", true));
        assertEquals(WATCH_ADDRESS, setup.getStringExtra("pair_device_address"));

        watchLeaves(home);
        // Positions 1 to 3 open watch screens, so while unlinked they start nothing and toast
        // "disconnected" instead. ShadowToast is reset each round so every toast is checked on its
        // own.
        for (int i = 1; i <= 3; i++) {
            ShadowToast.reset();
            grid.performItemClick(null, i, i);
            assertNull(nextStarted());
            assertEquals(app.getString(R.string.disconnected), ShadowToast.getTextOfLatestToast());
        }
        home.findViewById(R.id.iv_status_unlink).performClick();
        setup = shadowOf(app).getNextStartedActivity();
        assertEquals(SetupActivity.class.getName(), setup.getComponent().getClassName());
        assertTrue(setup.getBooleanExtra("pair_new_device", false));
    }

    @Test
    public void menuOpensItsScreensSyncsAppsAndDisconnects() throws Exception {
        // The model is answered before the home opens, so the menu can show the quick-message
        // entry.
        watchModel("Fitwear");
        MainActivity home = openLinked();
        View menu = menu(home);
        menu.findViewById(R.id.tv_more).performClick();
        assertEquals(MoreActivity.class.getName(), nextStarted());
        menu.findViewById(R.id.tv_recorder).performClick();
        assertEquals(RecorderActivity.class.getName(), nextStarted());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.edit_com_mesg).getVisibility());
        menu.findViewById(R.id.edit_com_mesg).performClick();
        assertEquals(QuickSMSActivity.class.getName(), nextStarted());

        // Startup has already sent the app-list request once, so the click is measured against the
        // count taken before it.
        int requests = sent("/apks/getapplist").size();
        View syncApps = menu.findViewById(R.id.tv_sync_app);
        syncApps.performClick();
        waitFor("the app list request", () -> sent("/apks/getapplist").size() == requests + 1);
        // Sync is disabled right after the click and enabled again within 10 s of looper time.
        assertFalse(syncApps.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(syncApps.isEnabled());

        View pairNew = menu.findViewById(R.id.tv_phone);
        // Pairing a new watch is not clickable while a watch is linked. It becomes clickable after
        // the disconnect.
        assertFalse(pairNew.isClickable());
        menu.findViewById(R.id.tv_bluetooth_disconnect).performClick();
        waitFor("the unlinked home", () -> home.findViewById(R.id.fl_status_unlink).getVisibility() == View.VISIBLE);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor("the disconnected notification", () -> {
            Notification shown = shadowOf(notifications).getNotification(291);
            return shown != null && shown.extras.getString(Notification.EXTRA_TEXT, "")
                    .endsWith(app.getString(R.string.bluetooth_disconnect));
        });
        assertTrue(pairNew.isClickable());
        pairNew.performClick();
        Intent setup = shadowOf(app).getNextStartedActivity();
        assertEquals(SetupActivity.class.getName(), setup.getComponent().getClassName());
        assertTrue(setup.getBooleanExtra("pair_new_device", false));
    }

    @Test
    public void contactsGoToTheWatchInBatchesOfThirtyNewestFirst() throws Exception {
        // This adds 65 contacts with ids 0 to 64 and one numberless contact after id 20, 66 in
        // all. Only the 65 with numbers may be sent: 30 + 30 + 5, in three batches.
        ContactsHost contacts = ContactsHost.serve();
        for (int i = 0; i < 65; i++) {
            contacts.addContact(i, "Contact " + i, "1380000" + String.format("%04d", i), false);
            if (i == 20) {
                contacts.addContact(100, "No number", null, false);
            }
        }
        // The first model in model_list is one for which the sync-contacts entry is shown.
        watchModel(app.getResources().getStringArray(R.array.model_list)[0]);
        MainActivity home = openLinked();
        View syncContacts = menu(home).findViewById(R.id.tv_sync_contacts);
        assertEquals(View.VISIBLE, syncContacts.getVisibility());
        syncContacts.performClick();
        waitFor("three batches", () -> sent("/companion/contacts").size() == 3);

        int[] sizes = {30, 30, 5};
        // Contacts are expected newest first by id, so the expected id counts down from 64 across
        // all three batches and ends at 0.
        int next = 64;
        for (int batch = 0; batch < 3; batch++) {
            // Each payload is decoded with ByteEncoder before being deserialized into the contact
            // list.
            List<ContactInfo> list = ContactListSerializer.deserialize(ByteEncoder.decode(sent("/companion/contacts").get(batch).getData()));
            assertEquals(sizes[batch], list.size());
            for (ContactInfo contact : list) {
                assertTrue(contact.toString(), contact.toString().contains("mName=Contact " + next + " mNumber=1380000" + String.format("%04d", next)));
                next--;
            }
        }
    }

    @Test
    public void switchConfigIsFetchedForTheStoredLink() throws Exception {
        MakerSites sites = new MakerSites(new File("stubs/maker-sites"));
        try {
            // This seeds a link state and model as if an earlier run had linked. No watch pairs in
            // this test, yet the config must still be fetched.
            linkPrefs().edit().putBoolean("isBuleToothConnected", true).putString("model", "Fitwear").commit();
            grantAccess();
            DeviceSettings.markStarted(app);
            open();
            waitFor("the switches", () -> !sites.requests("config.example", "/fitwearshop/switchs.json").isEmpty());
            // The stored model must be the request's only query parameter.
            assertEquals("m=Fitwear", sites.requests("config.example", "/fitwearshop/switchs.json").get(0).query);
        } finally {
            sites.stop();
        }
    }

    @Test
    public void backRefreshesTheContacts() {
        ContactsHost contacts = ContactsHost.serve();
        MainActivity home = openLinked();
        // A contact added after the home opened stays unknown to ContactManager until back is
        // pressed.
        contacts.addContact(2, "Later", "13800000002", false);
        assertNull(ContactManager.getInstance().findContactByNumber("13800000002"));
        home.onBackPressed();
        waitFor("the contact added after the start", () -> ContactManager.getInstance().findContactByNumber("13800000002") != null);
    }
}
