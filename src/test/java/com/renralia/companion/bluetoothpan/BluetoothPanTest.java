/*
 * Checks how the app reacts to PAN connection-state broadcasts once the watch link is up. Setup
 * pairs the watch, writes WATCH as the first channel's peer address, and registers a BluetoothPan
 * built by reflection as the adapter's PAN profile proxy. Each test then sends a broadcast through
 * panState and reads two things: that proxy's tethering flag, and the BluetoothPanService instance
 * SystemHost holds. A watch disconnect must turn tethering on and let the service stop itself. A
 * watch connect, or another device's disconnect, must leave tethering off and the service running.
 */
package com.renralia.companion.bluetoothpan;

import static com.renralia.companion.host.AppHost.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothPan;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.renralia.android.channel.ChannelHandler;
import com.renralia.android.channel.ChannelManager;
import com.renralia.android.node.bluetooth.BluetoothChannelBase;
import com.renralia.android.wearable.Wearable;
import com.renralia.companion.WatchApiClient;
import com.renralia.companion.host.AppHost;
import com.renralia.companion.host.BluetoothHost;
import com.renralia.companion.host.SystemHost;
import com.renralia.watch.WatchMessenger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.List;

/**
 * Bluetooth tethering, from the app's start with the watch stand-in paired: a PAN link to the watch
 * that drops turns tethering back on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BluetoothHost.Pan.class)
public class BluetoothPanTest {
    /**
     * The peer address written into the channel in setup, so broadcasts carrying it count as the
     * watch's; OTHER differs from it only in the last byte.
     */
    private static final String WATCH = "AA:BB:CC:DD:EE:02";
    private static final String OTHER = "AA:BB:CC:DD:EE:09";

    private Application app;
    private BluetoothPan pan;

    @Before
    public void startWithTheWatchPaired() {
        app = RuntimeEnvironment.getApplication();
        AppHost.pairWatch(app);
        // The channel list is read only after the link reports connected, since the next lines
        // take channels.get(0) and need at least one channel to exist.
        waitFor("the watch's link", () -> WatchMessenger.getInstance().isConnected());
        // The mock link stands in for the Bluetooth socket, whose remote device gives the watch's address.
        List<?> channels = ReflectionHelpers.getField(ChannelHandler.getInstance().getChannelManager(), "channels");
        ReflectionHelpers.setField(BluetoothChannelBase.class, channels.get(0), "peerNodeAddress", WATCH);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // BluetoothPan has no public constructor, so it is built reflectively from the app context
        // and the default adapter; the BluetoothHost.Pan shadow named in @Config applies to it.
        pan = ReflectionHelpers.callConstructor(BluetoothPan.class, ClassParameter.from(Context.class, app),
                ClassParameter.from(BluetoothAdapter.class, adapter));
        // Registered as the adapter's PAN proxy, so the app's profile request for PAN receives
        // this same object, whose isTetheringOn the tests read.
        shadowOf(adapter).setProfileProxy(BluetoothProfile.PAN, pan);
    }

    /** The system's PAN broadcast for the device. */
    private void panState(String address, int state) {
        // The device extra comes from getRemoteDevice, so the broadcast carries a BluetoothDevice
        // with exactly the given address.
        app.sendBroadcast(new Intent(BluetoothPan.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address))
                .putExtra(BluetoothPan.EXTRA_STATE, state));
        // Idling the main looper delivers the broadcast to registered receivers before the caller
        // goes on; without it the checks that follow would see the state before delivery.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void watchPanDisconnectTurnsTetheringOn() {
        panState(WATCH, BluetoothProfile.STATE_DISCONNECTED);
        // Polled rather than asserted at once, because tethering is turned on after the broadcast
        // has been handled; the service must also have stopped itself afterwards.
        waitFor("tethering on", pan::isTetheringOn);
        assertTrue(shadowOf(SystemHost.service(BluetoothPanService.class)).isStoppedBySelf());
    }

    @Test
    public void otherDeviceOrOtherStateLeavesTetheringOff() {
        panState(WATCH, BluetoothProfile.STATE_CONNECTED);
        // A connected state, even for the watch, must not start BluetoothPanService at all.
        assertNull(SystemHost.service(BluetoothPanService.class));

        panState(OTHER, BluetoothProfile.STATE_DISCONNECTED);
        // The service's node lookup is answered before one asked after it.
        boolean[] answered = new boolean[1];
        // The one-element array lets the callback set a flag that the polling lambda can read;
        // once this callback fires, the assertions below see the service's finished lookup.
        Wearable.NodeApi.getConnectedNode(WatchApiClient.getClient()).setResultCallback(result -> answered[0] = true);
        waitFor("the node lookups", () -> answered[0]);
        assertFalse(pan.isTetheringOn());
        // The OTHER disconnect did start the service, but it must not have stopped itself.
        assertFalse(shadowOf(SystemHost.service(BluetoothPanService.class)).isStoppedBySelf());
    }
}
