package com.renralia.watch.apps.recorder;

import android.net.Uri;

import com.renralia.android.wearable.PutDataRequest;
import com.renralia.android.wearable.Wearable;
import com.renralia.companion.WatchApiClient;
import com.renralia.watch.WatchMessenger;

/**
 * Data API calls are made only while the watch is connected; otherwise the request is dropped
 * silently.
 */
public class WearableSender {

    public static void sendData(final PutDataRequest request) {
        if (WatchMessenger.getInstance().isConnected()) {
            Wearable.dataApi.putDataItem(WatchApiClient.getClient(), request);
        }
    }

    /**
     * Deletes the data items at this uri.
     */
    public static void sendUri(final Uri uri) {
        if (WatchMessenger.getInstance().isConnected()) {
            Wearable.dataApi.deleteDataItems(WatchApiClient.getClient(), uri);
        }
    }
}
