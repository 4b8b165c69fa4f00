/*
 * Turns on the phone's screen when it is off, using a wake lock that times itself out, before the
 * phone shows something the watch asked for.
 */
package com.renralia.watch.common;

import android.content.Context;
import android.os.PowerManager;

/**
 * Gets the phone ready before it shows something the watch asked for (an activity, a dialog, a
 * notification's intent) from a background message: the screen is turned on, so the user sees it.
 */
public class WatchHelper {
    /**
     * How long the screen is held on; after that the phone's own timeout applies again.
     */
    private static final long SCREEN_ON_MILLIS = 10 * 1000L;

    @SuppressWarnings("deprecation")
    public static void prepareForIntent(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // An on screen or a missing power service leaves everything as it is.
        if (powerManager == null || powerManager.isScreenOn()) {
            return;
        }
        // ACQUIRE_CAUSES_WAKEUP is what turns the screen on. A plain screen lock would only keep
        // an already-on screen lit.
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(
                PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "companion:WatchHelper");
        // The timed acquire releases itself after 10 s, so the lock needs no reference and no
        // release call.
        wakeLock.acquire(SCREEN_ON_MILLIS);
    }
}
