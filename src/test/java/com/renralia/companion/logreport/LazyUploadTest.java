/*
 * Tests the lazy upload end to end. Setup pairs a watch, which sends a data item carrying two
 * files, and waits until the app has written both into uploader_temp under the files directory. It
 * then sets both files' modification times back two minutes and registers a connected Wi-Fi
 * network. fireUploadAlarm fires the alarm the app scheduled, waits for the uploader's success
 * log, and collects what LogServer received. Each test then checks which files were sent and which
 * remain in the folder.
 */
package com.renralia.companion.logreport;

import static com.renralia.companion.host.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.renralia.android.wearable.AppKeyGen;
import com.renralia.android.wearable.DataMap;
import com.renralia.companion.host.AppHost;
import com.renralia.standin.LogServer;
import com.renralia.standin.WatchStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * The watch's files for lazy upload: staged from its /file_lazy_uploader item, sent by the upload
 * service that the app's start schedules, when its alarm fires on Wi-Fi.
 */
@RunWith(RobolectricTestRunner.class)
public class LazyUploadTest {
    private Application app;
    /**
     * The server receives the uploads; fireUploadAlarm reads its uploads list, and stopServer
     * stops it after each test.
     */
    private LogServer server;
    /**
     * Tests list this folder after an upload to see which files were deleted.
     */
    private File folder;

    @Before
    public void stageTheWatchFiles() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new LogServer();
        folder = new File(app.getFilesDir(), "uploader_temp");
        WatchStandIn watch = AppHost.pairWatch(app);
        Map<String, byte[]> files = new HashMap<>();
        files.put("app.log", "log body".getBytes());
        files.put("trace.txt", "trace body".getBytes());
        // The item goes to the app's own package, signed with its key; its DataMap is empty, so
        // all content is in the two attached files.
        watch.sendDataItem(app.getPackageName(), AppKeyGen.getAppKey(app, app.getPackageName()).signature,
                "wear:/file_lazy_uploader", new DataMap().toByteArray(), files);
        // read returns "" for a missing file, so polling before the files exist waits instead of
        // throwing.
        waitFor("the staged files", () -> read(new File(folder, "app.log")).equals("log body")
                && read(new File(folder, "trace.txt")).equals("trace body"));
        for (File file : folder.listFiles()) {
            // 120 * 1000 ms sets each staged file's modification time two minutes before now.
            file.setLastModified(System.currentTimeMillis() - 120 * 1000);
        }
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wi-Fi is reported as connected before any test fires the alarm.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void scheduledUploadSendsTheStagedFilesAndDeletesThem() {
        Map<String, String> sent = fireUploadAlarm();
        // Only uploads whose query has "&type=file&filename=" are counted, so this means exactly
        // the two staged files.
        assertEquals(2, sent.size());
        assertEquals("log body", sent.get("app"));
        assertEquals("trace body", sent.get("trace"));
        // Polls until the folder is empty, which means both sent files were deleted.
        waitFor("the emptied folder", () -> folder.list().length == 0);
    }

    @Test
    public void configPatternKeepsTheMatchingFileBack() {
        // After Java and JSON unescaping the pattern is ^app\. It matches app.log but not
        // trace.txt.
        server.uploaderConfig = "{\"by_file_name_regex\":[\"^app\\\\.\"]}";
        Map<String, String> sent = fireUploadAlarm();
        // TreeMap's toString yields this exact form, with keys in sorted order.
        assertEquals("{trace=trace body}", sent.toString());
        assertTrue(new File(folder, "app.log").exists());
        assertTrue(!new File(folder, "trace.txt").exists());
    }

    /** Fires the alarm that the start set and waits for the run's end: the files sent, by name. */
    private Map<String, String> fireUploadAlarm() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The test takes the next scheduled alarm as the upload's; the check that it repeats every
        // 3,600,000 ms (one hour) would fail if it were another alarm.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(60 * 60 * 1000, alarm.getIntervalMs());
        alarms.fireAlarm(alarm);
        // The end of the run is seen only through the FileLazyUploader log line starting with
        // "[Upload Succeed]".
        waitFor("the upload's end", () -> ShadowLog.getLogsForTag("FileLazyUploader").stream()
                .anyMatch(log -> log.msg.startsWith("[Upload Succeed]")));
        Map<String, String> sent = new TreeMap<>();
        for (LogServer.Upload upload : server.uploads) {
            if (upload.query.contains("&type=file&filename=")) {
                // The offset 10 is the length of "&filename=". For a query ending
                // "&filename=app-x", this yields "app-x", and the cut at the first '-' gives the
                // key "app". A name without '-' makes substring(0, -1) throw.
                String name = upload.query.substring(upload.query.indexOf("&filename=") + 10);
                // A later upload with the same prefix replaces the earlier body in the map.
                sent.put(name.substring(0, name.indexOf('-')), upload.body);
            }
        }
        return sent;
    }

    private static String read(File file) {
        try {
            // The bytes are decoded as UTF-8; a missing file reads as "".
            return file.exists() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : "";
        } catch (java.io.IOException e) {
            // The checked IOException is wrapped so read can be called inside waitFor lambdas.
            throw new IllegalStateException(e);
        }
    }
}
