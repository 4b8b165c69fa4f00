/*
 * Reads the phone's battery into a new PhoneBatteryInfo on each call, leaving no receiver
 * registered.
 */
package com.renralia.companion;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

/**
 * The phone's battery, as the sticky battery broadcast tells it.
 */
public class PhoneBatteryInfoProvider {

    /**
     * Level and scale of the last battery broadcast; both 0 when there was none.
     */
    public static PhoneBatteryInfo getBatteryInfo() {
        PhoneBatteryInfo info = new PhoneBatteryInfo();
        // With a null receiver nothing is registered; the call only returns the last sticky
        // battery intent, or null if there is none.
        Intent battery = CompanionApplication.getAppContext().registerReceiver(null,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery != null) {
            // The percent is level * 100 / scale: level 45 of scale 100 is 45%.
            info.level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            info.scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
        }
        return info;
    }
}
