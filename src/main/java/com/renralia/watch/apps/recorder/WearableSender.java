package com.renralia.watch.apps.recorder;

import android.net.Uri;
import android.os.AsyncTask;

import com.renralia.android.wearable.PutDataRequest;
import com.renralia.android.wearable.Wearable;
import com.renralia.companion.WatchApiClient;
import com.renralia.watch.WatchMessenger;

/**
 * Data API calls are made only while the watch is connected; otherwise the request is dropped
 * silently. They run on AsyncTask's serial executor until answered, so a LoadRecordingsTask started
 * after one reads the items as changed.
 */
public class WearableSender {

    public static void sendData(final PutDataRequest request) {
        if (WatchMessenger.getInstance().isConnected()) {
            AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    Wearable.dataApi.putDataItem(WatchApiClient.getClient(), request).await();
                }
            });
        }
    }

    /**
     * Deletes the data items at this uri.
     */
    public static void sendUri(final Uri uri) {
        if (WatchMessenger.getInstance().isConnected()) {
            AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    Wearable.dataApi.deleteDataItems(WatchApiClient.getClient(), uri).await();
                }
            });
        }
    }
}
