package com.renralia.companion.setup;

import static com.renralia.companion.host.AppHost.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.renralia.android.channel.ChannelHandler;
import com.renralia.android.wearable.DataMap;
import com.renralia.android.wearable.Wearable;
import com.renralia.android.wearable.internal.ConnectionConfiguration;
import com.renralia.companion.WatchApiClient;
import com.renralia.companion.host.AppHost;
import com.renralia.companion.host.BluetoothHost;
import com.renralia.companion.host.SystemHost;
import com.renralia.standin.WatchStandIn;
import com.renralia.wear.companion.setup.BtService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The phone's Bluetooth receivers, from the app's start with the watch stand-in as the configured
 * watch: the watch kept from being the phone's headset or speaker, wired headsets during calls and
 * the SCO volume.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BluetoothHost.A2dp.class, BluetoothHost.Audio.class})
public class BluetoothReceiversTest {
    private static final String WATCH = "AA:BB:CC:DD:EE:02";
    private static final String OTHER = "AA:BB:CC:DD:EE:09";
    // Messages use this path as it is; data items at the same path carry a "wear:" prefix, as
    // headsetItem shows.
    private static final String HEADSET_STATE = "/incomingcall/incoming_call/headset_state";

    private Application app;
    private WatchStandIn watch;
    private BluetoothAdapter adapter;

    @Before
    public void startWithTheWatchConfigured() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.MODIFY_AUDIO_SETTINGS,
                Manifest.permission.BLUETOOTH_CONNECT);
        adapter = BluetoothAdapter.getDefaultAdapter();
        watch = AppHost.pairWatch(app);
        Wearable.CONFIG_API.putConfig(WatchApiClient.getClient(), new ConnectionConfiguration("Watch", WATCH, 1, 5002, true));
        // Every test relies on this address being known before its first broadcast, so setup does
        // not return until ChannelHandler reports it.
        waitFor("the watch's address", () -> WATCH.equals(ChannelHandler.getInstance().getConnectionConfiguration().getAddress()));
    }

    /** A profile proxy as the system hands it to the app. */
    private <T extends BluetoothProfile> T proxy(Class<T> profile) {
        // Calls the proxy's (Context, BluetoothAdapter) constructor by reflection, giving an
        // instance whose shadow the tests can fill with devices.
        return ReflectionHelpers.callConstructor(profile, ClassParameter.from(Context.class, app),
                ClassParameter.from(BluetoothAdapter.class, adapter));
    }

    private void connected(String action, String address) {
        // Reports a move from CONNECTING to CONNECTED for the given address; idling afterwards
        // runs the receivers before the caller checks.
        app.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice(address))
                .putExtra(BluetoothProfile.EXTRA_PREVIOUS_STATE, BluetoothProfile.STATE_CONNECTING)
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void watchConnectedAsHeadsetIsReportedAndDisconnected() {
        BluetoothHeadset headset = proxy(BluetoothHeadset.class);
        shadowOf(headset).addConnectedDevice(adapter.getRemoteDevice(WATCH));
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);

        // A headset that isn't the watch is only remembered under hfp, and no BtService is started
        // for it.
        connected(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED, OTHER);
        waitFor("the address kept", () -> OTHER.equals(app.getSharedPreferences("bluetooth_address_not_handler",
                Context.MODE_PRIVATE).getString("hfp", null)));
        assertNull(SystemHost.service(BtService.class));

        connected(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED, WATCH);
        // Waits for more than one message in all, with a headset-state one among them.
        waitFor("the headset state", () -> watch.messages.size() > 1 && watch.lastMessage(HEADSET_STATE) != null);
        assertArrayEquals(new byte[] {1, 0, 1, 0}, watch.lastMessage(HEADSET_STATE).getData());
        waitFor("the disconnect", () -> headset.getConnectionState(adapter.getRemoteDevice(WATCH)) == BluetoothProfile.STATE_DISCONNECTED);
        // After the watch is disconnected, the stored hfp address is cleared to an empty string
        // rather than removed.
        assertEquals("", app.getSharedPreferences("bluetooth_address_not_handler", Context.MODE_PRIVATE).getString("hfp", null));
    }

    @Test
    public void watchConnectedAsSpeakerIsDisconnected() {
        BluetoothA2dp a2dp = proxy(BluetoothA2dp.class);
        shadowOf(a2dp).addDevice(adapter.getRemoteDevice(WATCH), BluetoothProfile.STATE_CONNECTED);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, a2dp);

        // The A2DP proxy holds the watch as connected, and the connection broadcast leads to its
        // disconnect.
        connected(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED, WATCH);
        waitFor("the disconnect", () -> a2dp.getConnectionState(adapter.getRemoteDevice(WATCH)) == BluetoothProfile.STATE_DISCONNECTED);
    }

    @Test
    public void wiredHeadsetDuringACallMovesTheCallAudio() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The OFFHOOK state puts a call in progress before the plug.
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra("state", TelephonyManager.EXTRA_STATE_OFFHOOK));
        audio.setBluetoothScoOn(true);

        // state 1 is a plug: the call moves to MODE_IN_CALL with SCO off, and the watch's data
        // item reports wired 1 and Bluetooth 0.
        app.sendBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 1));
        waitFor("the plug", () -> headsetItem() != null && headsetItem().getInt("wiredHeadsetState") == 1);
        assertEquals(AudioManager.MODE_IN_CALL, audio.getMode());
        assertFalse(audio.isBluetoothScoOn());
        assertEquals(0, headsetItem().getInt("btHeadsetState"));

        // state 0 is an unplug, which turns SCO back on.
        app.sendBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 0));
        waitFor("the unplug", () -> headsetItem().getInt("wiredHeadsetState") == 0);
        assertTrue(audio.isBluetoothScoOn());
    }

    private DataMap headsetItem() {
        // Null until a data item exists at the path, otherwise the map of the newest one.
        return watch.lastDataItem("wear:" + HEADSET_STATE) == null ? null
                : DataMap.fromByteArray(watch.lastDataItem("wear:" + HEADSET_STATE).getData());
    }

    @Test
    public void scoVolumeChangeSendsTheNewVolumeOnce() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Stream 6 is set to 3 with no flags; the watch gets the new volume as decimal text.
        audio.setStreamVolume(6, 3, 0);
        app.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION"));
        waitFor("the volume", () -> volumes() == 1);
        assertEquals("3", new String(watch.lastMessage("/bluetooth/volume_changed").getData()));

        // A repeat broadcast with the volume unchanged sends nothing. The count of 2 after the
        // real change to 4 checks this.
        app.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION"));
        shadowOf(Looper.getMainLooper()).idle();
        audio.setStreamVolume(6, 4, 0);
        app.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION"));
        waitFor("the second change", () -> volumes() == 2);
        assertEquals("4", new String(watch.lastMessage("/bluetooth/volume_changed").getData()));
    }

    private long volumes() {
        return watch.messages.stream().filter(m -> m.getPath().equals("/bluetooth/volume_changed")).count();
    }
}
