/*
 * Tests the watch as a remote for the phone's media player. player() builds a MediaController over
 * a proxy session controller that logs media button events and volume steps into playerCalls, and
 * play() gives it metadata and a playing state and registers it with the shadow
 * MediaSessionManager so the app finds it. The app publishes the player's state as the
 * wear:/mediacontrols/media_data item, and the watch's commands come back as DataMaps on
 * /mediacontrols. Tests about the session's end pair a real Thread.sleep with advancing the main
 * looper's clock, because the app's behaviour depends on how long ago the last state arrived.
 * Setup grants notification access and signals it through MediaUtils.notificationAccessUri.
 */
package com.renralia.companion.playcontrol;

import static com.renralia.companion.host.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.ISessionController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Binder;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;

import com.renralia.android.wearable.AppKeyGen;
import com.renralia.android.wearable.DataMap;
import com.renralia.android.wearable.proto.model.DataItemProto;
import com.renralia.companion.host.AppHost;
import com.renralia.standin.WatchStandIn;
import com.renralia.stream.NService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaSessionManager;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The watch as remote for the phone's player, from the app's start: the user has granted the
 * notification access, and the test's player is a controller that records what it is asked.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayControlTest {
    private Application app;
    private String signature;
    private WatchStandIn watch;
    private ShadowMediaSessionManager sessions;

    /**
     * The test's player: a controller over a session binder that records the keys and volume
     * steps it is sent.
     */
    private final List<String> playerCalls = new CopyOnWriteArrayList<>();

    private MediaController player() {
        ISessionController session = (ISessionController) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ISessionController.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "asBinder":
                            // The token and the controller need a binder from the session, so
                            // asBinder returns a fresh local Binder.
                            return new Binder();
                        case "sendMediaButton":
                            // The key event is the second argument; the call reports success.
                            KeyEvent key = (KeyEvent) args[1];
                            playerCalls.add(key.getAction() + ":" + key.getKeyCode());
                            return true;
                        case "adjustVolume":
                            playerCalls.add("volume " + args[2] + "," + args[3]);
                            return null;
                        default:
                            // Any other call gets a default for its return type, because a proxy
                            // returning null for a primitive type throws NullPointerException.
                            Class<?> type = method.getReturnType();
                            if (type == boolean.class) {
                                return false;
                            }
                            return type == int.class ? (Object) 0 : type == long.class ? (Object) 0L : null;
                    }
                });
        // The token pairs the test's own uid with the proxy session.
        return new MediaController(app, new MediaSession.Token(android.os.Process.myUid(), session));
    }

    @Before
    public void startApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        signature = AppKeyGen.getAppKey(app, app.getPackageName()).signature;
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, NService.class).flattenToString());
        // Notifies observers of the notification access URI, so the app re-reads access after the
        // setting is written.
        app.getContentResolver().notifyChange(MediaUtils.notificationAccessUri, null);
        watch = AppHost.pairWatch(app);
        sessions = shadowOf((MediaSessionManager) app.getSystemService(Context.MEDIA_SESSION_SERVICE));
    }

    private MediaController play() {
        MediaController player = player();
        // The controller reports the app's own package name.
        shadowOf(player).setPackageName(app.getPackageName());
        shadowOf(player).setMetadata(new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, "Song A")
                .putString(MediaMetadata.METADATA_KEY_ARTIST, "Band").build());
        shadowOf(player).setPlaybackState(new PlaybackState.Builder()
                .setState(PlaybackState.STATE_PLAYING, 0, 1).setActions(PlaybackState.ACTION_SKIP_TO_NEXT).build());
        // Adding the controller to the shadow session manager is what makes the app see an active
        // session.
        sessions.addController(player);
        return player;
    }

    private DataItemProto mediaData() {
        return watch.lastDataItem("wear:/mediacontrols/media_data");
    }

    private void command(DataMap map) {
        watch.sendMessage(app.getPackageName(), signature, "/mediacontrols", map.toByteArray());
    }

    private static void advance(long millis) {
        // Moves the main looper's clock forward and runs whatever falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void playingSessionGoesToTheWatchAndItsEndLeavesATombstone() throws Exception {
        play();
        waitFor("the media data", () -> mediaData() != null);
        DataMap item = DataMap.fromByteArray(mediaData().getData());
        assertEquals("Song A", item.getString("playcontrl.title"));
        assertEquals("Band", item.getString("playcontrl.artist"));
        assertTrue(item.getBoolean("playcontrl.playing"));
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The volume fields mirror the music stream; the -1 default makes a missing key fail the
        // comparison.
        assertEquals(audio.getStreamVolume(AudioManager.STREAM_MUSIC), item.getInt("volume_current", -1));
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), item.getInt("volume_max", -1));

        // Half a second passes on both the real clock and the looper clock before the session
        // ends.
        Thread.sleep(500);
        advance(500);
        sessions.clearControllers();
        // Ending the session leaves a tombstone: the media item with null data.
        waitFor("the tombstone", () -> mediaData().getData() == null);
    }

    @Test
    public void sessionEndRightAfterAStateLeavesNoTombstone() throws Exception {
        MediaController player = play();
        waitFor("the media data", () -> mediaData() != null);
        Thread.sleep(500);
        advance(500);
        // A fresh state just before the session ends.
        shadowOf(player).executeOnPlaybackStateChanged(player.getPlaybackState());
        shadowOf(Looper.getMainLooper()).idle();
        sessions.clearControllers();
        Thread.sleep(300);
        // After 300 ms the item still holds data, so no tombstone was written.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mediaData().getData() != null);
    }

    @Test
    public void watchCommandsDriveThePlayerAndTheVolumeFollows() throws Exception {
        play();
        waitFor("the media data", () -> mediaData() != null);
        DataMap next = new DataMap();
        next.putString("command", "next");
        next.putInt("volume", 1);
        command(next);
        // "next" gives the key down (action 0) and key up (action 1) of MEDIA_NEXT, then one
        // volume step from the volume field of 1.
        waitFor("the player's calls", () -> playerCalls.size() == 3);
        assertEquals("[0:" + KeyEvent.KEYCODE_MEDIA_NEXT + ", 1:" + KeyEvent.KEYCODE_MEDIA_NEXT + ", volume 1,0]",
                playerCalls.toString());

        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        DataMap card = new DataMap();
        // With music_card false, a volume step still reaches the player, but later changes of the
        // music volume are not sent to the watch.
        card.putBoolean("music_card", false);
        card.putInt("volume", -1);
        command(card);
        waitFor("the volume step", () -> playerCalls.size() == 4);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        // The volume setting's URI is notified by hand, as the system would do on a volume change.
        app.getContentResolver().notifyChange(Settings.System.getUriFor("volume_music"), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(watch.lastMessage("/mediacontrols/media_volume"));

        // With music_card true, a volume change is sent as a media_volume message with the new
        // level, 5 here.
        card.putBoolean("music_card", true);
        command(card);
        waitFor("the volume step", () -> playerCalls.size() == 5);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        app.getContentResolver().notifyChange(Settings.System.getUriFor("volume_music"), null);
        waitFor("the volume message", () -> watch.lastMessage("/mediacontrols/media_volume") != null);
        assertEquals(5, DataMap.fromByteArray(watch.lastMessage("/mediacontrols/media_volume").getData()).getInt("volume_current"));
    }
}
