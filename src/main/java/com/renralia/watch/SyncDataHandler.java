package com.renralia.watch;

import android.net.Uri;

import com.renralia.android.wearable.DataEvent;

/**
 * A phone-side handler of the data items the watch syncs, registered with
 * {@link WatchListeners#addListener(SyncDataHandler)}.
 */
public interface SyncDataHandler {

    /**
     * Whether the handler wants the events of the data item at this uri.
     */
    boolean isSyncUri(Uri uri);

    /**
     * Called on the main thread for each data event whose uri the handler accepts.
     */
    void onDataEvent(DataEvent dataEvent);
}
