/*
 * Persists the name and address of the chosen device in private preferences and rebuilds a device
 * object from the stored address.
 */
package com.renralia.wear.companion.setup;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * Manage the persistence of selected device.
 */
public class DevicePref {
    private static final String PREF_NAME = "pair_device";
    private static final String KEY_NAME = "name";
    private static final String KEY_ADDR = "addr";
    private static final String DEF_EMPTY = "";

    private SharedPreferences mPref = null;

    private final Context mContext;

    public DevicePref(Context context) {
        mContext = context;
        getPref();
    }

    /**
     * Loaded lazily, though the constructor already calls it once so later calls reuse the same
     * instance.
     */
    private final SharedPreferences getPref() {
        if (mPref == null) {
            mPref = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        }
        return mPref;
    }

    public void saveDevice(BluetoothDevice device) {
        SharedPreferences.Editor editor = getPref().edit();
        // A null name is stored as an empty string.
        editor.putString(KEY_NAME, device.getName() == null ? "" : device.getName());
        editor.putString(KEY_ADDR, device.getAddress());
        // apply updates the in-memory values at once and writes to disk in the background.
        editor.apply();
    }

    /**
     * Returns the empty string when nothing has been saved yet.
     */
    public String getAddress() {
        return getPref().getString(KEY_ADDR, DEF_EMPTY);
    }

    /**
     * Null when no address is stored; otherwise the default adapter's device object for that
     * address, whether or not it is in range.
     */
    public BluetoothDevice getDevice() {
        return TextUtils.isEmpty(getAddress()) ? null :
            BluetoothAdapter.getDefaultAdapter().getRemoteDevice(getAddress());
    }
}
