/*
 * Holds the handlers of synced data items and hands each data event to those whose isSyncUri
 * accepts the item's uri, in registration order.
 */
package com.renralia.watch;

import com.renralia.android.wearable.DataEvent;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The registered SyncDataHandlers. DataLayerListenerService hands each data event from the watch
 * to every handler that accepts its uri.
 */
public class WatchListeners {

    /**
     * Copy-on-write: dispatch iterates a snapshot, so adding or removing a handler during a
     * dispatch takes effect from the next event.
     */
    private static final CopyOnWriteArrayList<SyncDataHandler> listeners = new CopyOnWriteArrayList<SyncDataHandler>();

    public static void addListener(SyncDataHandler listener) {
        // Equal handlers are kept once, so registering twice does not deliver an event twice.
        listeners.addIfAbsent(listener);
    }

    public static void removeListener(SyncDataHandler listener) {
        listeners.remove(listener);
    }

    public static void dispatch(DataEvent event) {
        for (SyncDataHandler listener : listeners) {
            if (listener.isSyncUri(event.getDataItem().getUri())) {
                listener.onDataEvent(event);
            }
        }
    }
}
