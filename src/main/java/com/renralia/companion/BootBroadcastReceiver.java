/*
 * Starts AdbHubService on any broadcast it receives, but only while WatchAdbSettings reports ADB
 * as enabled. The intent's action is never checked, so every broadcast routed to this receiver has
 * the same effect.
 */
package com.renralia.companion;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renralia.watch.apps.adboverbluetooth.AdbHubService;
import com.renralia.watch.common.WatchAdbSettings;

public class BootBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        startAdbHubIfEnabled(context);
    }

    private void startAdbHubIfEnabled(Context context) {
        if (WatchAdbSettings.isAdbEnabled(context)) {
            Intent intent = new Intent(context, AdbHubService.class);
            context.startService(intent);
        }
    }
}
