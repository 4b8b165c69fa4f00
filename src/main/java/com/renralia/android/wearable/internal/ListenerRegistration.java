/*
 * The binder object the service calls back with data, message and node events for one listener of
 * the app. Each public constructor sets exactly one of the three listener fields. Each callback
 * checks its own field and posts the delivery to a Handler on the given looper, so the listener
 * runs on that thread and not on the binder thread. add and remove send this object to the service
 * through ApiCalls. remove works because equals compares the listener fields, so a new
 * registration for the same listener matches the one that was added.
 */
package com.renralia.android.wearable.internal;

import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.renralia.android.common.api.HllApiClient;
import com.renralia.android.common.api.PendingResult;
import com.renralia.android.common.api.Status;
import com.renralia.android.common.internal.call.ApiCall;
import com.renralia.android.wearable.DataApi;
import com.renralia.android.wearable.DataEventBuffer;
import com.renralia.android.wearable.MessageApi;
import com.renralia.android.wearable.NodeApi;
import com.renralia.android.wearable.Wearable;

/**
 * The binder the service delivers events to for one listener of the app (a data, message or node
 * listener). It passes the events of its listener's kind on to it, on the client's looper, and
 * ignores the others. Registrations of the same listener for the same kind are equal, which is how
 * the client finds the registration to remove.
 */
public class ListenerRegistration extends WearableListener.Stub {

    /**
     * Created once from the constructor's looper; every delivery is posted through it.
     */
    private final Handler handler;
    private final DataApi.DataListener dataListener;
    private final MessageApi.MessageListener messageListener;
    private final NodeApi.NodeListener nodeListener;

    public ListenerRegistration(Looper looper, DataApi.DataListener listener) {
        this(looper, listener, null, null);
    }

    public ListenerRegistration(Looper looper, MessageApi.MessageListener listener) {
        this(looper, null, listener, null);
    }

    public ListenerRegistration(Looper looper, NodeApi.NodeListener listener) {
        this(looper, null, null, listener);
    }

    /**
     * When called from the public constructors, exactly one of the three listeners is non-null.
     */
    private ListenerRegistration(Looper looper, DataApi.DataListener dataListener,
                                 MessageApi.MessageListener messageListener,
                                 NodeApi.NodeListener nodeListener) {
        this.handler = new Handler(looper);
        this.dataListener = dataListener;
        this.messageListener = messageListener;
        this.nodeListener = nodeListener;
    }

    /**
     * Adds this registration to the service, through the client's Wearable connection.
     */
    public PendingResult<Status> add(HllApiClient client) {
        return client.setResult(new ApiCall<Status, WearableClient>(Wearable.CLIENT_KEY, client) {
            @Override
            protected void run(WearableClient connection) throws RemoteException {
                // The service receives this binder itself, and the same object later gets the
                // callbacks.
                connection.addListener(new WearableClient.Callbacks(this), ListenerRegistration.this);
            }

            @Override
            protected Status createFailedResult(Status status) {
                return status;
            }
        });
    }

    /**
     * Removes the registration equal to this one (same listener, same kind) from the service.
     */
    public PendingResult<Status> remove(HllApiClient client) {
        return client.setResult(new ApiCall<Status, WearableClient>(Wearable.CLIENT_KEY, client) {
            @Override
            protected void run(WearableClient connection) throws RemoteException {
                connection.removeListener(new WearableClient.Callbacks(this), ListenerRegistration.this);
            }

            @Override
            protected Status createFailedResult(Status status) {
                return status;
            }
        });
    }

    /**
     * No filters: the service delivers every event, and the kind is sorted out here.
     */
    public IntentFilter[] getFilters() {
        return null;
    }

    @Override
    public void onDataChanged(final DataHolder holder) {
        // A registration for a different kind drops the event here without posting anything.
        if (dataListener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // A new DataEventBuffer is built around the holder on the looper thread for
                    // each delivery.
                    dataListener.onDataChanged(new DataEventBuffer(holder));
                }
            });
        }
    }

    @Override
    public void onMessageReceived(final MessageEventHolder holder) {
        if (messageListener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The holder itself is the MessageEvent handed on; no copy is made.
                    messageListener.onMessageReceived(holder);
                }
            });
        }
    }

    @Override
    public void onPeerConnected(final NodeHolder holder) {
        if (nodeListener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Connect and disconnect reach the same node listener and are posted
                    // separately, so they run on the looper in the order they were posted.
                    nodeListener.onPeerConnected(holder);
                }
            });
        }
    }

    @Override
    public void onPeerDisconnected(final NodeHolder holder) {
        if (nodeListener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    nodeListener.onPeerDisconnected(holder);
                }
            });
        }
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ListenerRegistration)) {
            return false;
        }
        ListenerRegistration other = (ListenerRegistration) o;
        // Listeners are compared by reference, not by equals, so two distinct listener objects
        // never match even if they are equal.
        return other.dataListener == dataListener && other.messageListener == messageListener
                && other.nodeListener == nodeListener;
    }

    @Override
    public int hashCode() {
        // Identity hashes keep hashCode consistent with the reference comparison in equals, and a
        // null field hashes to 0.
        return System.identityHashCode(dataListener) ^ System.identityHashCode(messageListener)
                ^ System.identityHashCode(nodeListener);
    }
}
