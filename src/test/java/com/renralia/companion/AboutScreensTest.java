/*
 * Drives the About screen and its related activities under Robolectric, with the watch paired
 * before each test. openAbout opens MoreActivity, clicks its about entry, and builds AboutActivity
 * from the intent that click started. It keeps the controller in aboutScreen so tests can close
 * the screen and open it again. The tests cover the hot word and update check, hidden developer
 * tools, the ADB hub service at boot, the Android Wear download and compat-mode flow, and the
 * wrist and crown choice. Results are read from views, preferences, started intents and services,
 * the clipboard, download shadows, and what the watch object recorded.
 */
package com.renralia.companion;

import static com.renralia.companion.host.AppHost.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.TextView;

import com.renralia.android.wearable.AppKeyGen;
import com.renralia.android.wearable.DataMap;
import com.renralia.companion.host.AppHost;
import com.renralia.companion.host.DownloadHost;
import com.renralia.companion.host.ReadOnlyProvider;
import com.renralia.companion.more.MoreActivity;
import com.renralia.companion.view.ConfirmDialog;
import com.renralia.standin.UpdateServer;
import com.renralia.standin.WatchStandIn;
import com.renralia.watch.apps.adboverbluetooth.AdbHubService;
import com.renralia.wear.companion.setup.SetupActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The About screen that More's "about us" opens, its developer tools and Android Wear steps, and the
 * wrist choice, from the app's start with the watch paired.
 */
@RunWith(RobolectricTestRunner.class)
public class AboutScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private String signature;
    private WatchStandIn watch;

    @Before
    public void pairWatch() throws Exception {
        signature = AppKeyGen.getAppKey(app, app.getPackageName()).signature;
        // AppHost.pairWatch returns the watch object once it is paired with the app.
        watch = AppHost.pairWatch(app);
    }

    /**
     * The controller of the latest About screen. Tests pause, stop and destroy through it before
     * reopening, so each reopen builds a new activity.
     */
    private org.robolectric.android.controller.ActivityController<AboutActivity> aboutScreen;

    private AboutActivity openAbout() {
        MoreActivity more = Robolectric.buildActivity(MoreActivity.class, new Intent(app, MoreActivity.class)).setup().get();
        more.findViewById(R.id.rl_about_us).performClick();
        aboutScreen = Robolectric.buildActivity(AboutActivity.class, shadowOf(more).getNextStartedActivity()).setup();
        AboutActivity about = aboutScreen.get();
        // The AW status text starts empty and is filled when the screen's check finishes. Waiting
        // for it keeps later assertions from racing that check.
        waitFor("the AW check", () -> !((TextView) about.findViewById(R.id.tv_aw_status)).getText().toString().isEmpty());
        return about;
    }

    private static int resourceOf(ImageView view) {
        // Gives the drawable resource id the icon was created from, per Robolectric's shadow, so
        // it can be compared with R.drawable ids.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void aboutShowsVersionAndChangesTheHotWordAndChecksForUpdates() throws Exception {
        app.getSharedPreferences("isConnected", Context.MODE_PRIVATE).edit().putString("model", "Fitwear").commit();
        AboutActivity about = openAbout();
        assertEquals("v1.0.010101", ((TextView) about.findViewById(R.id.version)).getText().toString());
        waitFor("the hot word request", () -> watch.lastMessage("/companion/change_hotword_type") != null);
        // When the screen opens it sends the hot word request with an empty payload.
        assertEquals("", new String(watch.lastMessage("/companion/change_hotword_type").getData()));

        about.findViewById(R.id.hot_word_english_title).performClick();
        waitFor("the English hot word", () -> "HOTWORD_DSP".equals(new String(watch.lastMessage("/companion/change_hotword_type").getData())));
        // The icon updates only after the watch echoes the value back, so the test sends that echo
        // as the watch.
        watch.sendMessage(app.getPackageName(), signature, "/companion/change_hotword_type", "HOTWORD_DSP".getBytes());
        ImageView english = about.findViewById(R.id.hot_word_english_icon);
        waitFor("the chosen icon", () -> resourceOf(english) == R.drawable.ic_choose_on_selector);
        assertEquals(R.drawable.ic_choose_off_line_selector, resourceOf((ImageView) about.findViewById(R.id.hot_word_chinese_icon)));

        // UpdateServer records update checks. It is stopped in finally, so it shuts down even when
        // the wait times out.
        UpdateServer umeng = new UpdateServer();
        try {
            about.findViewById(R.id.check_update).performClick();
            waitFor("the Umeng check", () -> !umeng.checks.isEmpty());
        } finally {
            umeng.stop();
        }
    }

    @Test
    public void developerToolsOpenAfterFourLogoTaps() throws Exception {
        // The static file path must be set before the provider is created, because query reads it
        // on every call.
        MediaHost.file = new java.io.File(app.getFilesDir(), "photo.png");
        java.nio.file.Files.write(MediaHost.file.toPath(), PICTURE);
        android.content.pm.ProviderInfo media = new android.content.pm.ProviderInfo();
        media.authority = "media";
        // Registers MediaHost under the authority media, so the picture screen's query is answered
        // by it.
        Robolectric.buildContentProvider(MediaHost.class).create(media);
        // The device id the developer tools show. A long click later copies exactly this value to
        // the clipboard.
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("wear_device_id", "W-7").commit();
        AboutActivity about = openAbout();
        // Four taps on the logo open a dialog. Its positive button reveals the tools, after the
        // main looper runs the posted work.
        for (int tap = 0; tap < 4; tap++) {
            about.findViewById(R.id.logo).performClick();
        }
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(android.view.View.VISIBLE, about.findViewById(R.id.bluetooth_debug).getVisibility());
        assertEquals(android.view.View.VISIBLE, about.findViewById(R.id.photo_viewer).getVisibility());

        about.findViewById(R.id.device_id_viewer).performLongClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("W-7", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // USB debugging is turned on first. With it on, the switch starts AdbHubService.
        android.provider.Settings.Global.putInt(app.getContentResolver(), android.provider.Settings.Global.ADB_ENABLED, 1);
        about.findViewById(R.id.bluetooth_switch).performClick();
        assertTrue(adbHubStarted());
        aboutScreen.pause().stop().destroy();
        // Reopening after destroy still shows the debug status row, so its state is kept outside
        // the activity.
        AboutActivity reopened = openAbout();
        assertEquals(android.view.View.VISIBLE, reopened.findViewById(R.id.bluetooth_debug_status).getVisibility());
        about = reopened;

        about.findViewById(R.id.photo_viewer).performClick();
        // Opening the viewer first asks the watch to start its player.
        waitFor("the picture viewer request", () -> watch.lastMessage("/companion/start_wear_psplay") != null);
        AddPictureActivity pictures = Robolectric.buildActivity(AddPictureActivity.class, shadowOf(about).getNextStartedActivity()).setup().get();
        android.widget.GridView grid = pictures.findViewById(R.id.sdcard);
        // The grid lists the single row MediaHost returns.
        waitFor("the phone's picture", () -> grid.getAdapter().getCount() == 1);
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        // The picture arrives as the wear:/picture item. The item's first asset digest keys the
        // bytes in the watch's asset map, and those bytes must equal PICTURE exactly.
        waitFor("the picture on the watch", () -> watch.lastDataItem("wear:/picture") != null
                && watch.assets.containsKey(watch.lastDataItem("wear:/picture").assets[0].getDigest()));
        assertArrayEquals(PICTURE, watch.assets.get(watch.lastDataItem("wear:/picture").assets[0].getDigest()));
    }

    @Test
    public void aboutClosesAgainAfterTheAdbHubIsTurnedOff() {
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.ADB_ENABLED, 1);
        // The hub starts out enabled, so the switch turns it off, and the startup setting is then
        // expected to be false.
        com.renralia.watch.common.WatchAdbSettings.setAdbEnabled(app, true);
        openAbout().findViewById(R.id.bluetooth_switch).performClick();
        assertFalse(com.renralia.watch.common.WatchAdbSettings.isAdbEnabledOnStartup(app));
        aboutScreen.pause().stop().destroy();
        // Reopening and closing must complete without an exception. No view is checked.
        openAbout();
        aboutScreen.pause().stop().destroy();
    }

    /** Whether the services started since the last look include the ADB hub. */
    private boolean adbHubStarted() {
        boolean adbStarted = false;
        // Each getNextStartedService call removes one entry from the shadow's queue. The loop
        // drains it, so the next call sees only services started after this one.
        for (Intent service = shadowOf(app).getNextStartedService(); service != null; service = shadowOf(app).getNextStartedService()) {
            adbStarted |= AdbHubService.class.getName().equals(service.getComponent().getClassName());
        }
        return adbStarted;
    }

    @Test
    public void bootStartsTheAdbHubTurnedOnOnlyWithUsbDebugging() {
        com.renralia.watch.common.WatchAdbSettings.setAdbEnabled(app, true);
        // Drains services started during setup, so the checks below see only starts caused by the
        // boot broadcasts.
        adbHubStarted();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // With the hub setting on but USB debugging off, boot starts no hub. After the setting
        // below, the same broadcast starts it.
        assertFalse(adbHubStarted());
        android.provider.Settings.Global.putInt(app.getContentResolver(), android.provider.Settings.Global.ADB_ENABLED, 1);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(adbHubStarted());
    }

    /**
     * A blank 30 by 30 ARGB bitmap compressed to PNG once at class load. The same bytes are
     * written to the media file and compared on the watch.
     */
    private static final byte[] PICTURE = picture();

    private static byte[] picture() {
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        android.graphics.Bitmap.createBitmap(30, 30, android.graphics.Bitmap.Config.ARGB_8888)
                .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    /** The device's media store, with one image of the phone. */
    public static class MediaHost extends ReadOnlyProvider {
        static java.io.File file;

        @Override
        public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor has the columns _id, _data and date_modified. Whatever the URI,
            // projection or selection, it always returns the same single row pointing at file.
            android.database.MatrixCursor cursor = new android.database.MatrixCursor(new String[] {"_id", "_data", "date_modified"});
            cursor.addRow(new Object[] {7, file.getPath(), 1});
            return cursor;
        }
    }

    private void install(String packageName) {
        // Registers a bare package with the shadow package manager, so the app sees that package
        // name as installed.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    @Config(shadows = {DownloadHost.class, DownloadHost.RequestHost.class})
    public void androidWearDownloadsTheMissingWearApp() {
        // DownloadHost keeps its requests in static state, so it is cleared before the flow
        // enqueues anything.
        DownloadHost.reset();
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // Installs only the first five entries of packageNames. The next test installs all of them
        // and gets a confirm dialog instead of a download.
        for (int i = 0; i < 5; i++) {
            install(AwDownloadActivity.packageNames[i]);
        }
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 1);
        AboutActivity about = openAbout();
        assertEquals(app.getString(R.string.aw_mode_disabled), ((TextView) about.findViewById(R.id.tv_aw_status)).getText().toString());
        about.findViewById(R.id.aw_button).performClick();
        AwWarningActivity warning = Robolectric.buildActivity(AwWarningActivity.class, shadowOf(about).getNextStartedActivity()).setup().get();
        warning.findViewById(R.id.aw_enable_btn).performClick();
        AwDownloadActivity download = Robolectric.buildActivity(AwDownloadActivity.class, shadowOf(warning).getNextStartedActivity()).setup().get();
        download.findViewById(R.id.btn_download_google).performClick();

        // Exactly one request is enqueued. The stored download_key set must contain "1" once it
        // has been enqueued.
        assertEquals(1, DownloadHost.requests.size());
        assertEquals("http://apk-mirror.example/googleapks/5/com.google.android.wearable.app.apk",
                ((ShadowDownloadManager.ShadowRequest) Shadow.extract(DownloadHost.requests.get(0))).getUri().toString());
        assertTrue(app.getSharedPreferences("hll_aw_download", Context.MODE_PRIVATE)
                .getStringSet("download_key", null).contains("1"));
    }

    @Test
    public void androidWearRebootTurnsCompatModeOnAndSuccessMenuTurnsItOff() {
        for (String packageName : AwDownloadActivity.packageNames) {
            install(packageName);
        }
        // The compat flow writes to the watch, so the test waits for WatchMessenger to be
        // connected first.
        waitFor("the connection", () -> com.renralia.watch.WatchMessenger.getInstance().isConnected());
        AboutActivity about = openAbout();
        about.findViewById(R.id.aw_button).performClick();
        AwWarningActivity warning = Robolectric.buildActivity(AwWarningActivity.class, shadowOf(about).getNextStartedActivity()).setup().get();
        warning.findViewById(R.id.aw_enable_btn).performClick();
        AwDownloadActivity download = Robolectric.buildActivity(AwDownloadActivity.class, shadowOf(warning).getNextStartedActivity()).setup().get();
        download.findViewById(R.id.btn_download_google).performClick();
        ((ConfirmDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.confirm_ok).performClick();
        waitFor("the compat mode item", () -> watch.lastDataItem("wear:/aw_compat/enable_compat_mode") != null);
        assertTrue(DataMap.fromByteArray(watch.lastDataItem("wear:/aw_compat/enable_compat_mode").getData()).getBoolean("enable_compat_mode"));
        // Moves the main looper's clock five seconds ahead, so the delayed restart request is
        // sent. Its first payload byte must be 1.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        waitFor("the restart", () -> watch.lastMessage("/companion/request_restart") != null);
        assertEquals(1, watch.lastMessage("/companion/request_restart").getData()[0]);

        AboutActivity reopened = openAbout();
        // After the change the status reads enabled, and the same button now leads to
        // AwSuccessActivity.
        assertEquals(app.getString(R.string.aw_mode_enabled), ((TextView) reopened.findViewById(R.id.tv_aw_status)).getText().toString());
        reopened.findViewById(R.id.aw_button).performClick();
        AwSuccessActivity success = Robolectric.buildActivity(AwSuccessActivity.class, shadowOf(reopened).getNextStartedActivity()).setup().get();
        shadowOf(success).clickMenuItem(R.id.menu_aw_enabled);
        ((ConfirmDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.confirm_ok).performClick();
        // The success screen's menu item and its confirm dialog write the same item with false.
        waitFor("the compat mode off", () -> !DataMap.fromByteArray(
                watch.lastDataItem("wear:/aw_compat/enable_compat_mode").getData()).getBoolean("enable_compat_mode"));
    }

    @Test
    public void openButtonWithoutTheWearAppStartsNothing() {
        // No package is installed in this test, so the open button must start no activity.
        AwSuccessActivity success = Robolectric.buildActivity(AwSuccessActivity.class, new Intent(app, AwSuccessActivity.class)).setup().get();
        success.findViewById(R.id.open_aw).performClick();
        assertNull(shadowOf(success).getNextStartedActivity());
    }

    @Test
    public void rightHandIsSavedAndSetupFollowsTheCrown() {
        HandChooseActivity hand = Robolectric.buildActivity(HandChooseActivity.class, new Intent(app, HandChooseActivity.class)).setup().get();
        hand.findViewById(R.id.right_hand).performClick();
        hand.findViewById(R.id.next).performClick();
        // Choosing the right hand and pressing next saves HAND_RIGHT before the crown screen
        // opens.
        assertEquals("HAND_RIGHT", com.renralia.companion.settings.DeviceSettings.getHand(app));
        CrownChooseActivity crown = Robolectric.buildActivity(CrownChooseActivity.class, shadowOf(hand).getNextStartedActivity()).setup().get();
        crown.findViewById(R.id.next).performClick();
        Intent setup = shadowOf(crown).getNextStartedActivity();
        assertEquals(SetupActivity.class.getName(), setup.getComponent().getClassName());
        // The crown screen's next button starts SetupActivity with pair_new_device set to true.
        assertTrue(setup.getBooleanExtra("pair_new_device", false));

        // A new hand screen reads the saved choice and shows the right hand selected, with its
        // chooser visible.
        HandChooseActivity again = Robolectric.buildActivity(HandChooseActivity.class, new Intent(app, HandChooseActivity.class)).setup().get();
        assertTrue(again.findViewById(R.id.right_hand).isSelected());
        assertEquals(android.view.View.VISIBLE, again.findViewById(R.id.right_hand_chooser).getVisibility());
    }
}
