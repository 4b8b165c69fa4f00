/*
 * Answers the checkversion broadcast by starting a background update check at most once per 24
 * hours. The interval is measured from the version_update_time stored in the "about" file by a
 * check that returned success code 1.
 */
package com.renralia.companion.upgrade;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

public class UpgradeReceiver extends BroadcastReceiver implements UpdateManager.UpdateListener{

    public void onReceive(Context context, Intent intent) {
        Log.i("update", intent.getAction());

        if ("com.renralia.haolauncher.checkversion".equals(intent.getAction())) {
            SharedPreferences _prefs = context.getSharedPreferences("about", context.MODE_PRIVATE);
            long lastUpdateTime = _prefs.getLong("version_update_time", 0);
            long interval = System.currentTimeMillis() - lastUpdateTime;
            Log.i("update", "interval:" + (interval / 1000) + "s");
            // With no stored time the interval is the whole clock value, so a check runs.
            if (interval >= 24 * 60 * 60 * 1000){
                UpdateManager updateManager = new UpdateManager(context);
                // As a silent listener it skips download setup, and handleResult only calls the
                // empty onVersionChecked, so no dialog or toast appears.
                updateManager.setUpdateListener(this);
                updateManager.setSwCode("20160427");
                updateManager.setSwId(20);
                updateManager.checkUpdate(false);
            }
        }else if("com.renralia.haolauncher.checkversion.complete".equals(intent.getAction())){

        }
    }

    @Override
    public void onVersionChecked(UpdateManager.VersionContent content) {

    }

    @Override
    public void onDownloadStatus(Boolean success, CharSequence message) {

    }

    @Override
    public boolean isSilent() {
        return true;
    }
}
