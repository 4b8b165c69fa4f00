package com.renralia.watch.apps.companion;

import static com.renralia.companion.host.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.renralia.android.wearable.AppKeyGen;
import com.renralia.companion.R;
import com.renralia.companion.findphone.RingingActivity;
import com.renralia.companion.host.AppHost;
import com.renralia.companion.settings.DeviceSettings;
import com.renralia.standin.MakerSites;
import com.renralia.standin.OtaServer;
import com.renralia.standin.UpdateServer;
import com.renralia.standin.WatchStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The watch's "/companion" messages, handled by CompanionMessageReceiver from the app's start.
 */
@RunWith(RobolectricTestRunner.class)
public class CompanionMessagesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private String signature;
    private WatchStandIn watch;

    @Before
    public void pairWatch() throws Exception {
        signature = AppKeyGen.getAppKey(app, app.getPackageName()).signature;
        watch = AppHost.pairWatch(app);
    }

    private void send(String path, String data) {
        // The String overload encodes with the platform default charset through getBytes().
        watch.sendMessage(app.getPackageName(), signature, "/companion/" + path, data.getBytes());
    }

    private void send(String path, byte[] data) {
        watch.sendMessage(app.getPackageName(), signature, "/companion/" + path, data);
    }

    @Test
    public void watchSettingsAreStoredAndReset() {
        send("change_hotword_type", "HOTWORD_AP");
        send("sync_wear_device_id", "W-0042");
        send("get_watch_shape", "round");
        send("get_watch_model", "Fitwear");
        // The wait is on the last message sent; the asserts after it read the earlier settings
        // with no wait of their own.
        waitFor("the model", () -> "Fitwear".equals(DeviceSettings.getWatchModel(app)));
        assertEquals("HOTWORD_AP", DeviceSettings.getHotwordType(app));
        assertEquals("W-0042", DeviceSettings.getWearDeviceId(app));
        assertEquals("round", app.getSharedPreferences("isConnected", Context.MODE_PRIVATE).getString("shape", null));
        // isToB is read with a default of true, so getting false shows that a false value was
        // actually stored.
        assertEquals(false, app.getSharedPreferences("isConnected", Context.MODE_PRIVATE).getBoolean("isToB", true));

        send("reset", "");
        // The reset is detected by the wear device id turning empty; the hotword type is then
        // expected to be empty as well.
        waitFor("the reset", () -> DeviceSettings.getWearDeviceId(app).isEmpty());
        assertEquals("", DeviceSettings.getHotwordType(app));
    }

    @Test
    public void watchModelFetchesItsSwitches() throws Exception {
        // Serves the files under stubs/maker-sites and records the requests it receives; it is
        // stopped in finally even when an assertion fails.
        MakerSites sites = new MakerSites(new File("stubs/maker-sites"));
        try {
            send("get_watch_model", "Fitwear");
            waitFor("the switches", () -> !sites.requests("phonebk.example", "/fitwearshop/switchs.json").isEmpty());
            // The watch model from the message arrives as the query string m=Fitwear.
            assertEquals("m=Fitwear", sites.requests("phonebk.example", "/fitwearshop/switchs.json").get(0).query);
        } finally {
            sites.stop();
        }
    }

    @Test
    public void phoneBatteryGoesToTheWatch() {
        // A sticky broadcast stays retrievable after it is sent, so the app can read the level 45
        // of scale 100 when the request arrives.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 100));
        send("get_phone_battery", "");
        waitFor("the battery", () -> watch.lastMessage("/companion/get_phone_battery") != null);
        // The reply data carries the same level and scale as JSON text.
        assertEquals("{\"level\":45,\"scale\":100}", new String(watch.lastMessage("/companion/get_phone_battery").getData()));
    }

    @Test
    public void findPhoneRingsUntilTheWatchStopsIt() throws Exception {
        // The device's default ringtone, as the host's media player knows it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
                new ShadowMediaPlayer.MediaInfo(30000, 0));
        send("find_phone", "{\"mFindPhoneOn\":true}");
        // peek leaves the intent queued and get removes it, so the next wait only sees activities
        // started afterwards.
        waitFor("the ringing screen", () -> shadowOf(app).peekNextStartedActivity() != null);
        ActivityController<RingingActivity> ringing = Robolectric.buildActivity(RingingActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        // Reads the private field player through reflection, because the activity does not expose
        // it.
        Field player = RingingActivity.class.getDeclaredField("player");
        player.setAccessible(true);
        assertTrue(((MediaPlayer) player.get(ringing.get())).isPlaying());

        send("find_phone", "{\"mFindPhoneOn\":false}");
        // The stop request shows up as a second start of RingingActivity; delivering it through
        // newIntent should clear the player and finish the screen.
        waitFor("the stop", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent stop = shadowOf(app).getNextStartedActivity();
        assertEquals(RingingActivity.class.getName(), stop.getComponent().getClassName());
        ringing.newIntent(stop);
        assertEquals(null, player.get(ringing.get()));
        assertTrue(ringing.get().isFinishing());
    }

    @Test
    public void screenshotIsSavedToTheAlbumAndAnswered() {
        // Marks external storage as mounted so the album folder under Pictures can be written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Sends a 320 by 320 image as PNG bytes, yet the saved album file is expected to end in
        // .jpg.
        Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        send("screenshot_to_album", png.toByteArray());
        File dir = new File(Environment.getExternalStorageDirectory(), "Pictures/" + app.getString(R.string.screenshotPath));
        waitFor("the album", () -> dir.listFiles() != null && dir.listFiles().length == 1);
        assertTrue(dir.listFiles()[0].getName().endsWith(".jpg"));
        // The reply path is matched exactly as written, including the spelling repponse.
        waitFor("the answer", () -> watch.lastMessage("/companion/screenshot_to_album/repponse") != null);
    }

    @Test
    public void logSizeAndPostedIntentAreBroadcast() {
        // A copy-on-write list lets the receiver append while waitFor reads from it.
        List<String> sizes = new CopyOnWriteArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sizes.add(intent.getStringExtra("logSize"));
            }
        }, new IntentFilter("action.watch.log.upload"));
        send("get_log_size", "2048");
        waitFor("the log size", () -> !sizes.isEmpty());
        assertEquals("2048", sizes.get(0));

        send("post_intent", "com.example.PING");
        waitFor("the posted intent", () -> {
            // Scans every broadcast sent so far, since others may come before the posted one.
            for (Intent intent : shadowOf(app).getBroadcastIntents()) {
                if ("com.example.PING".equals(intent.getAction())) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void watchStatusChecksTheOtaServerAndVersionMatchAsksUmeng() throws Exception {
        OtaServer ota = new OtaServer();
        UpdateServer umeng = new UpdateServer();
        try {
            send("status_rep", "{\"version\":{\"channel\":\"c1\",\"customer\":\"k\",\"version\":\"1.2\"}}");
            waitFor("the OTA check", () -> !ota.checks.isEmpty());
            // The first check comes from status_rep and carries channel c1 and version 1.2 from
            // its version object.
            assertEquals("c1", ota.checks.get(0).get("channel"));
            assertEquals("1.2", ota.checks.get(0).get("version"));
            send("ota_update_req", "{\"version\":{\"channel\":\"c2\",\"version\":\"1.0\"}}");
            // ota_update_req triggers a second check, so the count reaches 2 and its channel c2 is
            // at index 1.
            waitFor("the watch's OTA check", () -> ota.checks.size() == 2);
            assertEquals("c2", ota.checks.get(1).get("channel"));

            send("check_version_matches", "");
            waitFor("the Umeng check", () -> !umeng.checks.isEmpty());
            // The check_version_matches request names this app's package.
            assertEquals(app.getPackageName(), umeng.checks.get(0).get("package"));
        } finally {
            ota.stop();
            umeng.stop();
        }
    }
}
