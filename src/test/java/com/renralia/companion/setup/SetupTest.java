/*
 * Runs the watch pairing flow under Robolectric. SetupActivity is opened with the extras
 * MainActivity would send, and shadowed adapter and devices stand in for the device's radio.
 * System broadcasts are sent through the application, and the main looper is idled to move the
 * flow on. Tests read which fragment fills the container, the adapter's discovery and bond state,
 * shared preferences, WatchMessenger's connection flag and the connection notification.
 * checksConnect drives the periodic connection check by moving the clock a second at a time until
 * the activity finishes.
 */
package com.renralia.companion.setup;

import static com.renralia.companion.host.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.renralia.companion.R;
import com.renralia.companion.host.AppHost;
import com.renralia.companion.settings.DeviceSettings;
import com.renralia.watch.DataLayerListenerService;
import com.renralia.watch.WatchMessenger;
import com.renralia.wear.companion.setup.ConnectDeviceFragment;
import com.renralia.wear.companion.setup.NoBluetoothFragment;
import com.renralia.wear.companion.setup.PairingFailedFragment;
import com.renralia.wear.companion.setup.ScanDeviceFragment;
import com.renralia.wear.companion.setup.SetupActivity;
import com.renralia.wear.companion.setup.TurnOnBluetoothFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

/**
 * Pairing the watch (SetupActivity, opened with MainActivity's intents) and StartReceiver, from the
 * app's start with the watch stand-in on the data layer's link and Robolectric's Bluetooth as the
 * device's.
 */
@RunWith(RobolectricTestRunner.class)
public class SetupTest {
    /**
     * The address of both the shadowed watch device and the stored pairing.
     */
    private static final String WATCH = "AA:BB:CC:DD:EE:02";

    private Application app;
    private BluetoothAdapter adapter;
    private BluetoothDevice watch;
    private NotificationManager notifications;

    @Before
    public void startWithTheWatchNearby() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // The scan list expects the watch icon for this device, which carries the wrist-watch
        // class.
        watch = device(WATCH, "Watch", BluetoothClass.Device.WEARABLE_WRIST_WATCH);
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        AppHost.pairWatch(app);
    }

    private BluetoothDevice device(String address, String name, int btClass) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBluetoothClass(new BluetoothClass(btClass));
        return device;
    }

    /** MainActivity's intent: its unlinked image's, or with linked true, its linked image's. */
    private SetupActivity open(boolean linked) {
        Intent intent = new Intent(app, SetupActivity.class);
        if (linked) {
            String mac = DeviceSettings.getPairedDeviceAddress(app);
            // A new pairing is asked for only when no address is stored; the stored address,
            // possibly empty, goes along either way.
            intent.putExtra("pair_new_device", TextUtils.isEmpty(mac)).putExtra("pair_device_address", mac);
        } else {
            intent.putExtra("pair_new_device", true);
        }
        SetupActivity activity = Robolectric.buildActivity(SetupActivity.class, intent).setup().get();
        // Idles once so fragment work posted during create runs before the test looks.
        idle();
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Fragment shown(Activity activity) {
        // Idling first commits any pending fragment transaction, so the container's current
        // fragment is returned.
        idle();
        return activity.getFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private void system(String action, BluetoothDevice device, String extra, int value) {
        // The device extra is null for adapter-state broadcasts.
        app.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(extra, value));
        idle();
    }

    /** Moves the clock on to the connection check's next run, on its own looper. */
    private static void nextCheck(int seconds) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds));
        idle();
    }

    private String connection() {
        // The text of the notification with id 291, or null while none is posted.
        Notification notification = shadowOf(notifications).getNotification(291);
        return notification == null ? null : String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** Both checks: the first sets the watch's link, the second finds it connected. */
    private void checksConnect(SetupActivity activity) {
        nextCheck(1);
        // The first check stores the watch's address and the role 5002 in hll_wearable_service.
        waitFor("the link's address", () -> WATCH.equals(app.getSharedPreferences("hll_wearable_service",
                Context.MODE_PRIVATE).getString("addr", null)));
        assertEquals(5002, app.getSharedPreferences("hll_wearable_service", Context.MODE_PRIVATE).getInt("role", 0));
        // The first check queues the next one after it sets the link, which the wait above may beat.
        waitFor("the connection", () -> {
            nextCheck(1);
            // Each poll moves one more second, and the loop stops once the connected check has
            // finished the activity.
            return activity.isFinishing();
        });
        assertTrue(WatchMessenger.getInstance().isConnected());
        waitFor("the connected notification", () -> connection() != null
                && connection().endsWith(app.getString(R.string.bluetooth_connect)));
        // The connected watch's address ends up as the stored paired address.
        assertEquals(WATCH, DeviceSettings.getPairedDeviceAddress(app));
    }

    @Test
    public void newWatchIsFoundPairedAndConnected() {
        BluetoothDevice laptop = device("AA:BB:CC:DD:EE:03", "Laptop", BluetoothClass.Device.COMPUTER_LAPTOP);
        // The bonded laptop shows in the list before any scan result.
        shadowOf(adapter).setBondedDevices(new HashSet<>(Collections.singletonList(laptop)));
        SetupActivity activity = open(false);
        assertTrue(shown(activity) instanceof ScanDeviceFragment);
        assertTrue(adapter.isDiscovering());

        // The phone is found first at -70, then the watch at -40, then a nameless device at -30.
        found(device("AA:BB:CC:DD:EE:04", "Phone", BluetoothClass.Device.PHONE_SMART), -70);
        found(watch, -40);
        found(device("AA:BB:CC:DD:EE:05", null, BluetoothClass.Device.PHONE_SMART), -30);
        ListView list = (ListView) activity.findViewById(R.id.device_list);
        // Only three rows: the nameless device is left out, and the watch comes ahead of the phone
        // found before it, in line with its stronger -40 signal.
        assertEquals(Arrays.asList("Laptop", "Watch", "Phone"), Arrays.asList(row(list, 0), row(list, 1), row(list, 2)));
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(Arrays.asList(R.drawable.ic_radar_pc, R.drawable.ic_radar_watch, R.drawable.ic_radar_phone),
                Arrays.asList(icon(list, 0), icon(list, 1), icon(list, 2)));

        // Position 1 is the watch.
        list.performItemClick(null, 1, 1);
        // Set before the idle that lets the tapped device's bonding go ahead, so the bond attempt
        // succeeds and marks the watch bonded.
        shadowOf(watch).setCreatedBond(true);
        idle();
        assertTrue(shown(activity) instanceof ConnectDeviceFragment);
        assertEquals(BluetoothDevice.BOND_BONDED, watch.getBondState());
        // The bonding and then bonded broadcasts follow the system's order; after them the
        // connection notification names the watch.
        system(BluetoothDevice.ACTION_BOND_STATE_CHANGED, watch, BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDING);
        system(BluetoothDevice.ACTION_BOND_STATE_CHANGED, watch, BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED);
        assertTrue(connection(), connection().contains("Watch"));
        checksConnect(activity);
    }

    private void found(BluetoothDevice device, int rssi) {
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_CLASS, device.getBluetoothClass()).putExtra(BluetoothDevice.EXTRA_RSSI, (short) rssi));
        idle();
    }

    private static String row(ListView list, int position) {
        ListAdapter rows = list.getAdapter();
        return ((TextView) rows.getView(position, null, list).findViewById(R.id.name)).getText().toString();
    }

    private static int icon(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return shadowOf(row.findViewById(R.id.icon).getBackground()).getCreatedFromResId();
    }

    @Test
    public void storedWatchReconnectsWithoutPairing() {
        // A bonded watch with a stored name and address goes straight to the connect step, with no
        // scan or pairing.
        shadowOf(watch).setBondState(BluetoothDevice.BOND_BONDED);
        app.getSharedPreferences("pair_device", Context.MODE_PRIVATE).edit().putString("name", "Watch").putString("addr", WATCH).commit();
        SetupActivity activity = open(true);
        assertTrue(shown(activity) instanceof ConnectDeviceFragment);
        checksConnect(activity);
    }

    @Test
    public void refusedPairingShowsTheFailureAndRetries() {
        // The watch is stored but not bonded. Without setCreatedBond(true) the shadowed bond
        // attempt does not succeed, so the failure screen shows.
        app.getSharedPreferences("pair_device", Context.MODE_PRIVATE).edit().putString("name", "Watch").putString("addr", WATCH).commit();
        SetupActivity activity = open(true);
        assertTrue(shown(activity) instanceof PairingFailedFragment);
        assertEquals(BluetoothDevice.BOND_NONE, watch.getBondState());

        // Allowing the bond before the retry lets the second attempt bond the watch.
        shadowOf(watch).setCreatedBond(true);
        activity.findViewById(R.id.retry).performClick();
        assertTrue(shown(activity) instanceof ConnectDeviceFragment);
        assertEquals(BluetoothDevice.BOND_BONDED, watch.getBondState());
    }

    @Test
    public void bluetoothOffAsksToTurnItOnThenScans() {
        shadowOf(adapter).setEnabled(false);
        SetupActivity activity = open(false);
        assertTrue(shown(activity) instanceof TurnOnBluetoothFragment);
        // turn_on enables the shadowed adapter, but the screen moves on only with the STATE_ON
        // broadcast.
        activity.findViewById(R.id.turn_on).performClick();
        assertTrue(adapter.isEnabled());
        system(BluetoothAdapter.ACTION_STATE_CHANGED, null, BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON);
        assertTrue(shown(activity) instanceof ScanDeviceFragment);
        assertTrue(adapter.isDiscovering());

        // TURNING_OFF alone sends the flow back to the turn-on step.
        system(BluetoothAdapter.ACTION_STATE_CHANGED, null, BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF);
        assertTrue(shown(activity) instanceof TurnOnBluetoothFragment);
    }

    @Test
    public void bluetoothTurnedOnConnectsTheStoredWatch() {
        // The same stored, bonded watch as in storedWatchReconnectsWithoutPairing, but the flow
        // must pass the turn-on step first. Once on, it resumes with the connect step rather than
        // a scan.
        shadowOf(adapter).setEnabled(false);
        shadowOf(watch).setBondState(BluetoothDevice.BOND_BONDED);
        app.getSharedPreferences("pair_device", Context.MODE_PRIVATE).edit().putString("name", "Watch").putString("addr", WATCH).commit();
        SetupActivity activity = open(true);
        assertTrue(shown(activity) instanceof TurnOnBluetoothFragment);
        activity.findViewById(R.id.turn_on).performClick();
        system(BluetoothAdapter.ACTION_STATE_CHANGED, null, BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON);
        assertTrue(shown(activity) instanceof ConnectDeviceFragment);
    }

    @Test
    public void noAdapterShowsNoBluetooth() {
        // Reports no Bluetooth support, so the flow stops at NoBluetoothFragment and never starts
        // discovery.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        SetupActivity activity = open(false);
        assertTrue(shown(activity) instanceof NoBluetoothFragment);
        assertFalse(adapter.isDiscovering());
    }

    @Test
    public void adapterStateKeepsTheDataLayerAndTheConnectionNotification() {
        // Starts from a connected messenger with the started-service queue emptied, so the service
        // checks see only starts made after this point.
        WatchMessenger.getInstance().setConnected(true);
        shadowOf(app).clearStartedServices();
        system(BluetoothAdapter.ACTION_STATE_CHANGED, null, BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON);
        waitFor("the connected notification", () -> connection() != null
                && connection().endsWith(app.getString(R.string.bluetooth_connect)));
        // STATE_ON posts the connected notification and starts DataLayerListenerService.
        assertEquals(DataLayerListenerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        shadowOf(adapter).setEnabled(false);
        system(BluetoothAdapter.ACTION_STATE_CHANGED, null, BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
        // STATE_OFF removes notification 291, and the next queued start is again
        // DataLayerListenerService.
        assertNull(shadowOf(notifications).getNotification(291));
        assertEquals(DataLayerListenerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
