/*
 * Recognizes the speech app-sync data item by its path. For each matching event, it reads the app
 * entries under key_apps and logs their names; nothing is stored or forwarded.
 */
package com.renralia.watch.apps.speech;

import android.net.Uri;

import com.renralia.android.wearable.DataEvent;
import com.renralia.android.wearable.DataItem;
import com.renralia.android.wearable.DataMap;
import com.renralia.speech.util.Logger;
import com.renralia.watch.SyncDataHandler;
import com.renralia.wear.util.PathUtil;

import java.util.ArrayList;
import java.util.Arrays;

public class SpeechDataSyncReceiver implements SyncDataHandler {
    @Override
    public boolean isSyncUri(Uri uri) {
        // Only the path is compared, so the scheme and host do not matter. A null URI or null path
        // returns false.
        return uri != null && uri.getPath() != null &&
                uri.getPath().equals(PathUtil.buildPath("speech_data_sync", "/sync_apps"));
    }

    @Override
    public void onDataEvent(DataEvent dataEvent) {
        DataItem item = DataItem.from(dataEvent.getDataItem());
        DataMap appData = item.getDataMap();

        ArrayList<DataMap> apps = appData.getDataMapArrayList("key_apps");

        String[] names = new String[apps.size()];
        int i = 0;
        for (DataMap app : apps) {
            // Each entry's name field is cast to String. The array is sized from the list, so
            // every slot is filled in list order.
            names[i++] = (String) app.get("name");
        }

        Logger.debug("SpeechDataEventReceiver", "received apps: " + Arrays.toString(names));
    }
}
