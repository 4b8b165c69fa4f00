/*
 * Runs the application as Robolectric creates it and checks what its startup wires up and how
 * traffic from a paired WatchStandIn reaches the app's handlers. startApp fetches the Application
 * and the app-key signature for its own package. Each test then sends messages or data items
 * carrying that package name and signature. It polls with AppHost.waitFor until the effect shows
 * up in a LogServer upload, a file, a local broadcast, WatchfaceStore or ShadowLog. Registration
 * tables with no getter are read through staticField, so these checks depend on the private static
 * field names in MessageRouter, WatchListeners and CrashLogger.
 */
package com.renralia.companion;

import static com.renralia.companion.host.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.renralia.android.wearable.AppKeyGen;
import com.renralia.android.wearable.DataMap;
import com.renralia.android.wearable.WearableService;
import com.renralia.companion.host.AppHost;
import com.renralia.companion.host.SystemHost;
import com.renralia.log.crash.CrashLogger;
import com.renralia.standin.LogServer;
import com.renralia.standin.WatchStandIn;
import com.renralia.watch.DataLayerListenerService;
import com.renralia.watch.MessageRouter;
import com.renralia.watch.WatchListeners;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app as Robolectric starts it, with the watch stand-in as its paired watch.
 */
@RunWith(RobolectricTestRunner.class)
public class CompanionAppTest {
    private Application app;
    private String signature;

    @Before
    public void startApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        signature = AppKeyGen.getAppKey(app, app.getPackageName()).signature;
    }

    /**
     * Reads a static field by name, opening private access first. The null passed to get is
     * allowed only because the field is static. A renamed field makes getDeclaredField throw
     * NoSuchFieldException, which fails the test rather than silently skipping the check.
     */
    private static Object staticField(Class<?> type, String name) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    @Test
    public void startConnectsTheClientAndRegistersTheHandlers() throws Exception {
        // Robolectric must have instantiated CompanionApplication rather than a plain Application,
        // or none of the startup checked below would have run.
        assertTrue(app instanceof CompanionApplication);
        // The client's connection is polled rather than asserted at once, because nothing here
        // shows it is connected by the time the application object exists.
        waitFor("the app's client", () -> WatchApiClient.getClient().isConnected());
        assertNotNull(SystemHost.service(WearableService.class));
        assertNotNull(SystemHost.service(DataLayerListenerService.class));
        // MessageRouter keeps its registered paths as the keys of a static map. Each path listed
        // must be present, and the assertion message names any that is missing.
        Map<?, ?> paths = (Map<?, ?>) staticField(MessageRouter.class, "listeners");
        for (String path : new String[] {"/log", "/watchface", "/sports", "/apks/sendapplist", "/ota", "/report", "/companion"}) {
            assertTrue(path, paths.containsKey(path));
        }
        List<String> dataHandlers = new ArrayList<>();
        // Data handlers are kept in a plain list with no key, so their simple class names are
        // collected and checked for membership. Their order, and any extra handlers, do not
        // matter.
        for (Object handler : (List<?>) staticField(WatchListeners.class, "listeners")) {
            dataHandlers.add(handler.getClass().getSimpleName());
        }
        assertTrue(dataHandlers.toString(), dataHandlers.contains("SpeechDataSyncReceiver"));
        assertTrue(dataHandlers.toString(), dataHandlers.contains("LazyUploadListener"));
    }

    @Test
    public void watchLogsGoToTheLogFileAndTheLogServer() throws Exception {
        // The server is started before the watch pairs so that no upload is missed, and it is
        // stopped in finally whatever the outcome.
        LogServer server = new LogServer();
        try {
            WatchStandIn watch = AppHost.pairWatch(app);
            watch.sendMessage(app.getPackageName(), signature, "/log/upload_log_file", "first line\nsecond line".getBytes());
            File logFile = new File(app.getFilesDir(), "watch_log.txt");
            // The log writer's channel sends the file's lines, each ended, and empties the file.
            waitFor("the log server", () -> server.uploads.stream().map(upload -> upload.body)
                    .reduce("", String::concat).equals("first line\nsecond line\n"));
            // The file being emptied shows up as the file no longer existing, so the wait checks
            // for its absence rather than for zero length.
            waitFor("the emptied log file", () -> !logFile.exists());

            watch.sendMessage(app.getPackageName(), signature, "/log/upload_log_realtime", "live line".getBytes());
            // A realtime line arrives as its own upload, without the line ending the file upload
            // adds. Only the newest upload is checked, because the file's uploads come before it.
            waitFor("the live line", () -> server.uploads.get(server.uploads.size() - 1).body.equals("live line"));
            // Every upload, whether from the file or realtime, must carry a query ending in
            // "&type=watch".
            for (LogServer.Upload upload : server.uploads) {
                assertTrue(upload.query, upload.query.endsWith("&type=watch"));
            }
        } finally {
            server.stop();
        }
    }

    @Test
    public void currentWatchFaceIsStoredAndAnnounced() {
        // The receiver's add and waitFor's reads need no locking with a CopyOnWriteArrayList.
        List<String> announced = new CopyOnWriteArrayList<>();
        // The receiver is registered before the watch pairs, so the announcement cannot arrive
        // before anyone is listening.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                announced.add(intent.getStringExtra("current_watchface_key"));
            }
        }, new IntentFilter("action_current_watchface"));
        WatchStandIn watch = AppHost.pairWatch(app);

        watch.sendMessage(app.getPackageName(), signature, "/watchface/send_current_watch",
                "{\"message\":\"com.example.faces/.Ocean\"}".getBytes());
        waitFor("the broadcast", () -> !announced.isEmpty());
        assertEquals("com.example.faces/.Ocean", announced.get(0));
        assertEquals("com.example.faces/.Ocean", WatchfaceStore.get(app).getCurrentWatchface());
    }

    @Test
    public void watchDataItemReachesTheHandlerOfItsPath() {
        WatchStandIn watch = AppHost.pairWatch(app);
        // Each app is a nested DataMap holding only a "name". The list goes under "key_apps", and
        // the handler is expected to log the names in the order they were added.
        ArrayList<DataMap> apps = new ArrayList<>();
        for (String name : new String[] {"Maps", "Music"}) {
            DataMap entry = new DataMap();
            entry.putString("name", name);
            apps.add(entry);
        }
        DataMap item = new DataMap();
        item.put("key_apps", apps);
        watch.sendDataItem(app.getPackageName(), signature, "wear:/speech_data_sync/sync_apps", item.toByteArray(), null);
        // The handler reports only through the log, so ShadowLog's entries for its tag are the
        // sole evidence that the item reached it.
        waitFor("the speech data handler", () -> !ShadowLog.getLogsForTag("SpeechDataEventReceiver").isEmpty());
        assertEquals("received apps: [Maps, Music]", ShadowLog.getLogsForTag("SpeechDataEventReceiver").get(0).msg);
    }

    @Test
    public void crashIsSavedAndANetworkAgentErrorKeepsTheProcess() throws Exception {
        // This is set before the crash so that CrashLogger runs with external storage reported as
        // emulated.
        ShadowEnvironment.setIsExternalStorageEmulated(true);
        Thread crashing = new Thread(() -> {
            // The error is thrown on a separate thread, so it is uncaught there and goes to the
            // default uncaught-exception handler. join returns once that thread has died, and the
            // test thread carries on to inspect what was written.
            throw new AbstractMethodError("android.net.NetworkAgent.onStartSocketKeepalive");
        });
        crashing.start();
        crashing.join();

        // The crash directory's path is read from CrashLogger's private static field. listFiles
        // returns null when the directory does not exist, so the not-null check separates "no
        // directory" from "wrong count".
        File[] crashes = new File((String) staticField(CrashLogger.class, "dropboxDir")).listFiles();
        assertNotNull(crashes);
        assertEquals(1, crashes.length);
        assertTrue(crashes[0].getName().startsWith("crash_"));
        assertTrue(read(crashes[0]).contains("AbstractMethodError: android.net.NetworkAgent"));
    }

    /**
     * Reads the whole file as UTF-8. The checked IOException is wrapped so the call can sit inside
     * an assertion expression.
     */
    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), "UTF-8");
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
