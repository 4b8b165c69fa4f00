/*
 * Tests the app's self-upgrade against AppUpdateServer, with DownloadHost and ArchiveHost
 * installed as shadows so that downloads and archives can be observed. setRelease publishes a
 * version with notes and APK bytes and returns its URL, and the server records the body of each
 * check. The phone check from MoreActivity shows a progress dialog while it asks, then a popup
 * with the notes. Tapping OK either enqueues a download on Wi-Fi or shows a warning on mobile
 * data, and a finished download is installed only if its signature matches the app's. The
 * launcher's broadcast check writes its result to the "about" preferences and broadcasts a
 * completion.
 */
package com.renralia.companion.upgrade;

import static com.renralia.companion.host.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.renralia.companion.R;
import com.renralia.companion.host.ArchiveHost;
import com.renralia.companion.host.DownloadHost;
import com.renralia.companion.more.MoreActivity;
import com.renralia.standin.AppUpdateServer;

import jdk.security.jarsigner.JarSigner;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.zip.ZipFile;

/**
 * The app's self-upgrade from its update server, from the app's start: the check from the More
 * screen, the download and the install of an APK signed like the app, and the launcher's check.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DownloadHost.class, DownloadHost.RequestHost.class, ArchiveHost.class})
public class UpgradeTest {
    // The completion broadcast uses this action with ".complete" appended.
    private static final String CHECK_VERSION = "com.renralia.haolauncher.checkversion";
    private Application app;
    private AppUpdateServer server;

    @Before
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new AppUpdateServer();
        // Clears what DownloadHost recorded, so that requests.get(0) and isEmpty refer only to
        // this test's downloads.
        DownloadHost.reset();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void launcherCheckAsksOnceADay() throws Exception {
        server.setRelease("FitWear", "new", "1.0.020101", signedApk("app"));
        app.sendBroadcast(new Intent(CHECK_VERSION).setPackage(app.getPackageName()));
        SharedPreferences about = app.getSharedPreferences("about", 0);
        // version_update_time is written when the check finishes, so its presence marks the
        // result.
        waitFor("the check's result", () -> about.contains("version_update_time"));
        assertEquals(1, server.checks.size());
        assertEquals("1.0.020101", about.getString("newversion", null));
        assertEquals(1, completions());

        // A second check on the same day: the main looper is idled twice around a 300 ms sleep to
        // give any background check time to run. The check count and the completion count both
        // stay at 1, so the stored time prevents a repeat.
        app.sendBroadcast(new Intent(CHECK_VERSION).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, server.checks.size());
        assertEquals(1, completions());
    }

    @Test
    public void phoneCheckDownloadsAndInstallsTheAppsOwnPackage() throws Exception {
        String url = server.setRelease("FitWear", "修复问题", "1.0.020101", signedApk("app"));
        setWifi(true);
        MoreActivity more = checkPhone();
        // The first check's body carries the first line of the assets' lc.txt as channelCode,
        // along with swCode, swId and the app's current version, which is older than the release.
        JSONObject body = new JSONObject(server.checks.get(0));
        assertEquals(readChannel(), body.getString("channelCode"));
        assertEquals("20160427", body.getString("swCode"));
        assertEquals(20, body.getInt("swId"));
        assertEquals("1.0.010101", body.getString("version"));
        View dialog = shadowOf(app).getLatestPopupWindow().getContentView();
        assertEquals("修复问题", ((TextView) dialog.findViewById(R.id.content_label)).getText().toString());

        // On Wi-Fi, OK enqueues one download of the release URL to a fixed APK path, and the
        // "about" preferences then hold id 1 and the release's version.
        dialog.findViewById(R.id.btn_ok).performClick();
        DownloadManager.Request request = DownloadHost.requests.get(0);
        ShadowDownloadManager.ShadowRequest enqueued = Shadow.extract(request);
        assertEquals(url, enqueued.getUri().toString());
        assertTrue(enqueued.getDestination().getPath().endsWith("/Corvane/FitWear.apk"));
        SharedPreferences about = app.getSharedPreferences("about", 0);
        assertEquals(1, about.getLong("id", -1));
        assertEquals("1.0.020101", about.getString("version", null));

        // The install starts once the download completes: an ACTION_VIEW of the downloaded file
        // with the package-archive type.
        waitFor("the install", () -> shadowOf(more).peekNextStartedActivity() != null);
        Intent install = shadowOf(more).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(enqueued.getDestination().getPath(), install.getData().getPath());
    }

    @Test
    public void packageSignedWithAnotherKeyIsNotInstalled() throws Exception {
        // The archive is signed with the other alias, so its signature differs from the app's.
        server.setRelease("FitWear", "其他", "1.0.020101", signedApk("other"));
        setWifi(true);
        MoreActivity more = checkPhone();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.btn_ok).performClick();
        waitFor("the download's end", () -> shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(intent -> DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())));
        // After the completion broadcast, the main looper is idled so its receiver runs; no
        // activity being started shows that the package was not installed.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(more).getNextStartedActivity());
    }

    @Test
    public void upToDateAndMobileDataRules() throws Exception {
        // With no release set, the check only shows the up-to-date toast.
        checkPhone();
        assertEquals(app.getString(R.string.already_update_to_date), ShadowToast.getTextOfLatestToast());

        server.setRelease("FitWear", "新", "1.0.020101", signedApk("app"));
        // With Wi-Fi off, OK shows a popup titled Warning, and no download is enqueued.
        setWifi(false);
        checkPhone();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.btn_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View warning = shadowOf(app).getLatestPopupWindow().getContentView();
        assertEquals(app.getString(R.string.Warning), ((TextView) warning.findViewById(R.id.title_label)).getText().toString());
        assertTrue(DownloadHost.requests.isEmpty());
    }

    /** Opens the More screen as MainActivity's menu does and taps the phone check. */
    private MoreActivity checkPhone() {
        MoreActivity more = Robolectric.buildActivity(MoreActivity.class, new Intent(app, MoreActivity.class)).setup().get();
        more.findViewById(R.id.check_update_phone).performClick();
        // The tap shows a progress dialog, and the dialog hiding marks the server's answer.
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor("the check's answer", () -> !progress.isShowing());
        return more;
    }

    private void setWifi(boolean connected) {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the Wi-Fi network info is set; the flag switches both its detailed and its coarse
        // state between connected and disconnected.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    private String readChannel() throws Exception {
        // The path is relative to the working directory, and only the first line is used.
        return Files.readAllLines(new File("src/main/assets/lc.txt").toPath()).get(0);
    }

    private int completions() {
        return (int) shadowOf(app).getBroadcastIntents().stream()
                .filter(intent -> (CHECK_VERSION + ".complete").equals(intent.getAction())).count();
    }

    /** The app's resource archive, signed with the test keystore's key of that alias. */
    static byte[] signedApk(String alias) throws Exception {
        // The keystore in the test resources holds one key per alias; "app" is the one the app is
        // signed with, per the method's comment.
        KeyStore keys = KeyStore.getInstance("PKCS12");
        char[] password = "companion".toCharArray();
        try (FileInputStream in = new FileInputStream("src/test/resources/app-key.p12")) {
            keys.load(in, password);
        }
        JarSigner signer = new JarSigner.Builder((KeyStore.PrivateKeyEntry) keys.getEntry(alias,
                new KeyStore.PasswordProtection(password))).build();
        File apk = File.createTempFile("signed", ".apk");
        // JarSigner reads the built resource archive and writes a signed copy; both are closed by
        // the try block before the bytes are read.
        try (ZipFile archive = new ZipFile("target/resources.ap_"); OutputStream out = new FileOutputStream(apk)) {
            signer.sign(archive, out);
        }
        // Only the bytes are returned, so the temporary file is deleted once it has been read.
        byte[] bytes = Files.readAllBytes(apk.toPath());
        apk.delete();
        return bytes;
    }
}
