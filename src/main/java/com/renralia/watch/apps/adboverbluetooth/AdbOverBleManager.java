/*
 * Links a settings screen to AdbHubService: it starts or stops the service, stores the ADB
 * setting, and turns the service's sticky state broadcast into a status line for a StatusListener.
 * init must run before any status is handled, because handleStatusIntent calls the listener.
 * unregister removes the receiver and lets init run its setup again.
 */
package com.renralia.watch.apps.adboverbluetooth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.renralia.companion.R;
import com.renralia.watch.common.WatchAdbSettings;

public class AdbOverBleManager {

    private boolean adbEnabledOnCreate = false;
    private boolean initialized = false;
    private StatusReceiver statusReceiver;
    private Context context;
    private StatusListener listener;
    /**
     * Process-wide instance that keeps the Context passed on the first call.
     */
    private static AdbOverBleManager instance = null;

    public AdbOverBleManager(Context context) {
        this.context = context;
    }

    /**
     * Only the first call's context is used; later calls return the same instance whatever context
     * they pass.
     */
    public synchronized static AdbOverBleManager getInstance(Context context) {
        if (instance == null) {
            instance = new AdbOverBleManager(context);
        }
        return instance;
    }

    /**
     * The listener is replaced on every call, but setup runs only once until unregister clears
     * initialized. The receiver is registered only when ADB was enabled at startup, and
     * registerReceiver returns the last sticky broadcast, or null if none was sent, so the status
     * appears at once. Ends by reporting the current ADB setting to the listener.
     */
    public AdbOverBleManager init(StatusListener listener) {
        this.listener = listener;
        if (!initialized) {
            WatchAdbSettings.isAdbEnabled(context);
            adbEnabledOnCreate = WatchAdbSettings.isAdbEnabledOnStartup(context);
            Log.d("AdbOverBleActivity", "init, adbEnabledOnCreate = " + adbEnabledOnCreate);
            if (adbEnabledOnCreate) {
                IntentFilter filter = new IntentFilter();
                filter.addAction("com.renralia.fitwear.companion.BT_HUB_SERVICE_CHANGED");
                statusReceiver = new StatusReceiver();
                Intent intent = context.registerReceiver(statusReceiver, filter);
                handleStatusIntent(intent);
            }
            initialized = true;
            this.listener.onAdbEnabledChanged(WatchAdbSettings.isAdbEnabled(context));
        }
        return this;
    }

    /**
     * Gives null text when the hub is unavailable or no state was broadcast, and the "off" string
     * when service_running is false. Otherwise it formats host then target, so host_connected true
     * with target_connected false fills in connected, then disconnected.
     */
    private void handleStatusIntent(Intent intent) {
        if (!WatchAdbSettings.isAdbHubAvailable(context) || intent == null) {
            listener.onStatusText(null);
        } else {
            boolean serviceRunning = intent.getBooleanExtra("service_running", false);
            if (!serviceRunning) {
                listener.onStatusText(context.getString(R.string.setting_adb_hub_service_off));
            } else {
                boolean hostConnected = intent.getBooleanExtra("host_connected", false);
                boolean targetConnected = intent.getBooleanExtra("target_connected", false);

                listener.onStatusText(context.getString(R.string.setting_adb_hub_service_status, hostConnected ? context.getString(R.string.adb_hub_endpoint_connected) : context.getString(R.string.adb_hub_endpoint_disconnected),

                        targetConnected ? context.getString(R.string.adb_hub_endpoint_connected) : context.getString(R.string.adb_hub_endpoint_disconnected)));
            }
        }
    }

    /**
     * Lets a later init register again; when no receiver was registered, only the flag changes.
     */
    public void unregister() {
        initialized = false;
        if (statusReceiver != null) {
            context.unregisterReceiver(statusReceiver);
            statusReceiver = null;
        }
    }

    /**
     * Starts or stops the service first, then stores the setting; it always returns true.
     */
    public boolean setAdbEnabled(boolean isChecked) {
        Log.d("AdbOverBleActivity", "in set check, state = " + isChecked);
        if (isChecked) {
            context.startService(new Intent(context, AdbHubService.class));
        } else {
            context.stopService(new Intent(context, AdbHubService.class));
        }
        WatchAdbSettings.setAdbEnabled(context, isChecked);
        return true;
    }


    public interface StatusListener {
        void onStatusText(String statusText);

        void onAdbEnabledChanged(boolean enabled);
    }

    /**
     * Inner class, so each receiver calls back into the manager that created it.
     */
    public class StatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            handleStatusIntent(intent);
        }
    }
}
