package com.renralia.companion.upgrade;

import static com.renralia.companion.host.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.renralia.companion.host.ArchiveHost;
import com.renralia.companion.host.DownloadHost;
import com.renralia.standin.AppUpdateServer;

import jdk.security.jarsigner.JarSigner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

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
    private static final String CHECK_VERSION = "com.renralia.haolauncher.checkversion";
    private Application app;
    private AppUpdateServer server;

    @Before
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new AppUpdateServer();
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
        waitFor("the check's result", () -> about.contains("version_update_time"));
        assertEquals(1, server.checks.size());
        assertEquals("1.0.020101", about.getString("newversion", null));
        assertEquals(1, completions());

        app.sendBroadcast(new Intent(CHECK_VERSION).setPackage(app.getPackageName()));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, server.checks.size());
        assertEquals(1, completions());
    }

    private int completions() {
        return (int) shadowOf(app).getBroadcastIntents().stream()
                .filter(intent -> (CHECK_VERSION + ".complete").equals(intent.getAction())).count();
    }

    /** The app's resource archive, signed with the test keystore's key of that alias. */
    static byte[] signedApk(String alias) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        char[] password = "companion".toCharArray();
        try (FileInputStream in = new FileInputStream("src/test/resources/app-key.p12")) {
            keys.load(in, password);
        }
        JarSigner signer = new JarSigner.Builder((KeyStore.PrivateKeyEntry) keys.getEntry(alias,
                new KeyStore.PasswordProtection(password))).build();
        File apk = File.createTempFile("signed", ".apk");
        try (ZipFile archive = new ZipFile("target/resources.ap_"); OutputStream out = new FileOutputStream(apk)) {
            signer.sign(archive, out);
        }
        byte[] bytes = Files.readAllBytes(apk.toPath());
        apk.delete();
        return bytes;
    }
}
