package com.renralia.companion.ota;

import static com.renralia.companion.host.AppHost.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;

import com.android.score.ReportService;
import com.renralia.android.wearable.AppKeyGen;
import com.renralia.android.transport.AssetStore;
import com.renralia.android.wearable.proto.model.DataItemProto;
import com.renralia.companion.R;
import com.renralia.companion.host.AppHost;
import com.renralia.companion.host.DownloadHost;
import com.renralia.companion.more.MoreActivity;
import com.renralia.standin.OtaServer;
import com.renralia.standin.WatchStandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

/**
 * The watch's ROM update through the phone, from the app's start: the check on the OTA server,
 * the download with its MD5 check and the push to the watch, the check from the More screen, and
 * the watch's reports.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DownloadHost.class, DownloadHost.RequestHost.class})
public class OtaTest {
    // Package of the downloads provider: installed in setup, disabled by one test, and named in
    // the settings screen that test expects.
    private static final String DOWNLOADS = "com.android.providers.downloads";
    // Watch version with channel c1, customer k and version 1.2; channel c1 matches the packages
    // the tests put on the server.
    private static final String WATCH_VERSION = "{\"version\":{\"channel\":\"c1\",\"customer\":\"k\",\"version\":\"1.2\"}}";
    // Package bytes served by the server, compared with the saved file and with the asset digest
    // the watch receives.
    private static final byte[] ROM = "rom 1.3".getBytes(StandardCharsets.UTF_8);
    private Application app;
    private WatchStandIn watch;
    private OtaServer server;
    private String signature;

    @Before
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Mounted storage is needed before the app saves into the public download directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PackageInfo provider = new PackageInfo();
        provider.packageName = DOWNLOADS;
        shadowOf(app.getPackageManager()).installPackage(provider);
        // DownloadHost.reset() is a static call, so its state is shared across tests and cleared
        // here.
        DownloadHost.reset();
        server = new OtaServer();
        watch = AppHost.pairWatch(app);
        // The app's own key signature, sent with every watch message.
        signature = AppKeyGen.getAppKey(app, app.getPackageName()).signature;
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void romCheckAnswersTheNewerPackageOrUpToDate() throws Exception {
        // The returned package carries the md5 that the update answer must repeat.
        OtaServer.RomPackage rom = server.putPackage("c1", "1.3", ROM);
        JSONObject update = new JSONObject(check(WATCH_VERSION, "/ota/ota_update_rep"));
        // Query parameters of the first check: a fixed sCode, then the channel and version taken
        // from the watch's JSON.
        Map<String, String> query = server.checks.get(0);
        assertEquals("20160421", query.get("sCode"));
        assertEquals("c1", query.get("channel"));
        assertEquals("1.2", query.get("version"));
        assertEquals("1.3", update.getString("version"));
        assertEquals(rom.md5, update.getString("md5"));
        assertEquals(OtaServer.url("c1"), update.getString("url"));
        // watch_para_json passes on the watch's version object, here with customer k.
        assertEquals("k", new JSONObject(update.getString("watch_para_json")).getString("customer"));

        // With the server's package at the watch's own version, the answer is a status text
        // instead of an update.
        server.putPackage("c1", "1.2", ROM);
        assertEquals(app.getString(R.string.watch_already_update_to_date), check(WATCH_VERSION, "/companion/status_rep"));
    }

    @Test
    public void romDownloadIsPushedToTheWatchAndReused() throws Exception {
        server.putPackage("c1", "1.3", ROM);
        // The check comes first; the saved file is then named from both versions, 1.2_1.3.zip.
        check(WATCH_VERSION, "/ota/ota_update_rep");
        send("/ota/ota_download_req", new JSONObject().put("url", OtaServer.url("c1")).toString());
        // Both must hold: the otapackage item is present and the asset with the package's digest
        // has arrived.
        waitFor("the package on the watch", () -> watch.lastDataItem("wear:/otapackage") != null
                && watch.assets.containsKey(AssetStore.digestBytes(ROM)));
        assertEquals("success", new JSONObject(text(watch.lastMessage("/ota/ota_download_rep").getData())).getString("type"));
        DataItemProto item = watch.lastDataItem("wear:/otapackage");
        // The package is attached under the asset key ota_update.
        assertEquals("ota_update", item.assets[0].getDataItemKey());
        File saved = new File(Environment.getExternalStoragePublicDirectory("companion/download"), "1.2_1.3.zip");
        assertArrayEquals(ROM, Files.readAllBytes(saved.toPath()));

        // A second request for the same URL produces a new item while the server still counts one
        // download, so the saved file is reused.
        int items = watch.dataItems.size();
        send("/ota/ota_download_req", new JSONObject().put("url", OtaServer.url("c1")).toString());
        waitFor("the reused package", () -> watch.dataItems.size() > items);
        assertEquals(1, server.downloads.size());
    }

    @Test
    public void packageWithAnotherMd5IsDeleted() throws Exception {
        // The advertised md5 is replaced by one that does not match the served bytes.
        server.putPackage("c1", "1.3", ROM).md5 = "00000000000000000000000000000000";
        check(WATCH_VERSION, "/ota/ota_update_rep");
        send("/ota/ota_download_req", new JSONObject().put("url", OtaServer.url("c1")).toString());
        // Waits for the completion broadcast, then runs the main looper so the app's completion
        // handling finishes before the checks.
        waitFor("the download's end", () -> shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(intent -> DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())));
        shadowOf(Looper.getMainLooper()).idle();
        // The mismatched file is deleted.
        assertFalse(new File(Environment.getExternalStoragePublicDirectory("companion/download"), "1.2_1.3.zip").exists());
        // The status poll may already have told the watch the download itself succeeded.
        assertNull(watch.lastDataItem("wear:/otapackage"));
    }

    @Test
    public void disabledDownloadProviderFailsAndOpensItsSettings() throws Exception {
        // With the provider disabled, the request fails at once.
        app.getPackageManager().setApplicationEnabledSetting(DOWNLOADS, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        send("/ota/ota_download_req", new JSONObject().put("url", OtaServer.url("c1")).toString());
        // First answer on the reply path, counted from zero since nothing was sent before.
        JSONObject failed = new JSONObject(after("/ota/ota_download_rep", 0));
        assertEquals("failed", failed.getString("type"));
        assertTrue(failed.getBoolean("downloadFailed"));
        // The app also opens the provider's application details settings.
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        assertEquals("package:" + DOWNLOADS, settings.getDataString());
    }

    @Test
    public void checkRulesServerDownAndFixedChannel() throws Exception {
        // A watch reporting this channel and no version is checked under another fixed channel
        // with version 1.2.
        check("{\"version\":{\"channel\":\"1245101165007441\",\"customer\":\"jiawei\"}}", "/companion/status_rep");
        assertEquals("8148105165007457", server.checks.get(0).get("channel"));
        assertEquals("1.2", server.checks.get(0).get("version"));

        // Stopping the server turns the check's answer into the network error text.
        server.stop();
        assertEquals(app.getString(R.string.net_error), check(WATCH_VERSION, "/companion/status_rep"));
    }

    @Test
    public void watchCheckFromTheMoreScreenNeedsTheLink() {
        // Created with no link: the check only shows the disconnected toast.
        MoreActivity more = Robolectric.buildActivity(MoreActivity.class, new Intent(app, MoreActivity.class)).setup().get();
        more.findViewById(R.id.check_update_watch).performClick();
        assertEquals(app.getString(R.string.disconnected), ShadowToast.getTextOfLatestToast());

        // Sets the connection flag under the preference names the app reads.
        app.getSharedPreferences("isConnected", Context.MODE_PRIVATE).edit().putBoolean("isBuleToothConnected", true).commit();
        more.findViewById(R.id.check_update_watch).performClick();
        // With the link up, a progress dialog shows and exactly one status request goes to the
        // watch.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertEquals(app.getString(R.string.ota_updateing), shadowOf(progress).getMessage().toString());
        waitFor("the status request", () -> watch.lastMessage("/companion/status_req") != null);
        assertEquals(1, count("/companion/status_req"));
    }

    @Test
    public void watchReportIsHandedToTheReportSdk() {
        // The static reports list is cleared, because it would otherwise keep entries from earlier
        // tests.
        ReportService.reports.clear();
        send("/report/hll_wear_report", "{\"steps\":12}");
        // The app answers OK and hands the report body unchanged to ReportService.
        assertEquals("OK", after("/report/hll_report_result", 0));
        assertEquals("{\"steps\":12}", ReportService.reports.get(0));
    }

    /** Sends the watch's check and gives the first answer that follows on that path. */
    private String check(String version, String path) {
        // Counts the answers before sending, so after() skips them.
        int before = count(path);
        send("/ota/ota_update_req", version);
        return after(path, before);
    }

    private String after(String path, int before) {
        waitFor("the answer on " + path, () -> count(path) > before);
        // Skips the before answers already seen on this path and takes the next; with before 1,
        // that is the second message on the path.
        return text(watch.messages.stream().filter(m -> m.getPath().equals(path)).skip(before).findFirst().get().getData());
    }

    private int count(String path) {
        return (int) watch.messages.stream().filter(m -> m.getPath().equals(path)).count();
    }

    private void send(String path, String data) {
        // Sent as UTF-8 bytes, the same encoding text() decodes.
        watch.sendMessage(app.getPackageName(), signature, path, data.getBytes(StandardCharsets.UTF_8));
    }

    private static String text(byte[] data) {
        return new String(data, StandardCharsets.UTF_8);
    }
}
