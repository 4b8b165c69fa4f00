/*
 * Holds the user's choice for relaying adb to the watch in private preferences and combines it
 * with the phone's global USB-debugging setting. isAdbEnabledOnStartup reads only the stored
 * choice, isAdbHubAvailable reads only the system setting, and isAdbEnabled requires both.
 * setAdbEnabled writes only the stored choice and never changes the system setting.
 */
package com.renralia.watch.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

/**
 * The "debugging over Bluetooth" setting: whether the ADB hub (AdbHubService) relays the phone's
 * adb to the watch. The user's choice is kept in the "adb_hub" preferences; the hub can only work
 * while the phone's own USB debugging is on.
 */
public class WatchAdbSettings {
    private static final String PREFS_NAME = "adb_hub";
    private static final String KEY_ENABLED = "enabled";

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * True while the phone's USB debugging (Settings.Global.ADB_ENABLED) is on.
     */
    public static boolean isAdbHubAvailable(Context context) {
        // A missing system setting reads as 0, i.e. not available.
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.ADB_ENABLED, 0) != 0;
    }

    /**
     * The user's choice as stored, whatever the phone's USB debugging is.
     */
    public static boolean isAdbEnabledOnStartup(Context context) {
        // With nothing stored yet, the choice reads as off.
        return getPrefs(context).getBoolean(KEY_ENABLED, false);
    }

    /**
     * True when the user turned the hub on and the phone's USB debugging is on: the hub runs only
     * then.
     */
    public static boolean isAdbEnabled(Context context) {
        // If USB debugging is off, this is false even when the user chose on. The stored choice is
        // kept for when debugging returns.
        return isAdbEnabledOnStartup(context) && isAdbHubAvailable(context);
    }

    public static void setAdbEnabled(Context context, boolean enabled) {
        // apply writes in the background. Readers in this process see the new value at once.
        getPrefs(context).edit().putBoolean(KEY_ENABLED, enabled).apply();
    }
}
