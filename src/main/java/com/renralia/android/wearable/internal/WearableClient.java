/*
 * Binds WearableService through BrokeredConnection and asks the broker for a WearableService2
 * binder. That binder is kept in a volatile field, which each request method reads once through
 * getService. Requests pass a StatusCallbacks that the service answers, while getConfig,
 * getPeerAddress and isPeerConnecting read the in-process ChannelHandler directly instead.
 * Listener registrations are kept in a map from each registration to itself, so that addListener
 * and removeListener send the same instance. disconnect removes all of them from the service
 * before the connection closes.
 */
package com.renralia.android.wearable.internal;

import android.content.Context;
import android.net.Uri;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import com.renralia.android.channel.ChannelHandler;
import com.renralia.android.common.api.HllApiClient;
import com.renralia.android.common.api.Status;
import com.renralia.android.common.internal.BrokeredConnection;
import com.renralia.android.common.internal.MmsCallback;
import com.renralia.android.common.internal.MmsServiceBroker2;
import com.renralia.android.common.internal.call.ApiCall;
import com.renralia.android.wearable.Asset;
import com.renralia.android.wearable.PutDataRequest;
import com.renralia.android.wearable.WearableService;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * The Wearable API's connection: binds WearableService, gets this package's WearableService2 from
 * its broker, and offers the calls the API implementations make. Each call is answered through the
 * StatusCallbacks it is given. It also keeps the app's listener registrations, so that a listener
 * can be removed with the binder it was added with.
 */
public class WearableClient extends BrokeredConnection {

    /**
     * Each registration is stored as its own value, so a lookup with an equal registration returns
     * the instance whose binder the service received.
     */
    private final ConcurrentMap<ListenerRegistration, ListenerRegistration> registrations =
            new ConcurrentHashMap<ListenerRegistration, ListenerRegistration>();

    /**
     * Null until setService runs; methods copy it into a local once so that the null check and the
     * call use the same reference.
     */
    private volatile WearableService2 service;

    public WearableClient(Context context, Looper looper, HllApiClient.ConnectionCallbacks callbacks,
                          HllApiClient.OnConnectionFailedListener listener) {
        super(context, WearableService.class, callbacks, listener);
    }

    @Override
    protected void broker(MmsServiceBroker2 broker, MmsCallback callback, String packageName)
            throws RemoteException {
        broker.brokerWearableService(callback, CLIENT_VERSION, packageName);
    }

    @Override
    protected void setService(IBinder binder) {
        service = WearableService2.Stub.asInterface(binder);
    }

    /**
     * A disconnected client hears no more events: its listeners leave the service with it.
     */
    @Override
    public void disconnect() {
        // Read once so that the whole loop uses the same service even if the field changes
        // meanwhile.
        WearableService2 current = service;
        // Removing entries from a ConcurrentHashMap while walking its key set is allowed, and the
        // iterator does not throw.
        for (ListenerRegistration registration : registrations.keySet()) {
            // Entries are dropped whether or not a service is bound.
            registrations.remove(registration);
            if (current != null) {
                // onStatus is overridden to ignore the answer, because these callbacks carry no
                // ApiCall to complete.
                current.removeListener(new Callbacks(null) {
                    @Override
                    public void onStatus(Status status) {
                    }
                }, new RemoveListenerRequest(registration));
            }
        }
        // Runs after the removals so that they still go through the bound service.
        super.disconnect();
    }

    private WearableService2 getService() throws RemoteException {
        WearableService2 current = service;
        if (current == null) {
            // DeadObjectException is a RemoteException, so callers handle a missing service the
            // same way as a dead remote one.
            throw new DeadObjectException();
        }
        return current;
    }

    /** Applies a connection configuration (role, peer name and address); answered by onStatus. */
    public void putConfig(StatusCallbacks callbacks, ConnectionConfiguration config) throws RemoteException {
        getService().connect(callbacks, config);
    }

    /** Answered by onStatus. */
    public void disconnectPeer(StatusCallbacks callbacks) throws RemoteException {
        getService().disconnect(callbacks);
    }

    /** Answered by onSendMessage with the request id. */
    public void sendMessage(StatusCallbacks callbacks, String nodeId, String path, byte[] data)
            throws RemoteException {
        getService().sendMessage(callbacks, nodeId, path, data);
    }

    /** Answered by onDataItem with the stored item. */
    public void putData(StatusCallbacks callbacks, PutDataRequest request) throws RemoteException {
        getService().putData(callbacks, request);
    }

    /**
     * Answered by onDataItems with the items under the uri: all of the app's items for null, by
     * path when the uri has no authority.
     */
    public void getDataItems(StatusCallbacks callbacks, Uri uri) throws RemoteException {
        getService().getDataItem(callbacks, uri);
    }

    /** Answered by onDeleted with the number of items deleted. */
    public void deleteData(StatusCallbacks callbacks, Uri uri) throws RemoteException {
        getService().deleteData(callbacks, uri);
    }

    /** Answered by onFd with a descriptor to read the asset from. */
    public void getAsset(StatusCallbacks callbacks, Asset asset) throws RemoteException {
        getService().getAsset(callbacks, asset);
    }

    /** Answered by onNodes. */
    public void getConnectedNodes(StatusCallbacks callbacks) throws RemoteException {
        getService().getConnectedNodes(callbacks);
    }

    /** Answered by onLocalNode. */
    public void getLocalNode(StatusCallbacks callbacks) throws RemoteException {
        getService().getLocalNode(callbacks);
    }

    /**
     * Answered by onConfig. WearableService2 has no call for it; the service runs in this process,
     * so the configuration is read from its ChannelHandler. Status 13 while no role is set.
     */
    public void getConfig(StatusCallbacks callbacks) {
        ChannelHandler handler = ChannelHandler.getInstance();
        if (handler == null) {
            callbacks.onConfig(new Status(13), null);
        } else {
            callbacks.onConfig(Status.ST_SUCCESS, handler.getConnectionConfiguration());
        }
    }

    /**
     * Bluetooth address of the connected peer, or null; read in process like getConfig.
     */
    public String getPeerAddress() {
        ChannelHandler handler = ChannelHandler.getInstance();
        // Null when no handler exists; otherwise the value the channel manager reports as the peer
        // id.
        return handler != null ? handler.getChannelManager().getPeerId() : null;
    }

    /**
     * Whether the link is enabled but no channel is connected yet; read in process like getConfig.
     */
    public boolean isPeerConnecting() {
        ChannelHandler handler = ChannelHandler.getInstance();
        // Short-circuits: no handler gives false, and a disabled configuration gives false before
        // the channel manager is asked.
        return handler != null && handler.getConnectionConfiguration().isEnabled()
                && !handler.getChannelManager().isAnyConnected();
    }

    /**
     * Answered by onStatus: 0, or 4001 when the same listener is already added for this kind.
     */
    public void addListener(StatusCallbacks callbacks, ListenerRegistration registration)
            throws RemoteException {
        // Fetched before the map is touched, so a disconnected client throws without recording the
        // registration.
        WearableService2 current = getService();
        // putIfAbsent keeps the first instance. A duplicate add forwards that stored instance, so
        // the service receives the same binder again and can report it as already added.
        ListenerRegistration existing = registrations.putIfAbsent(registration, registration);
        current.addListener(callbacks,
                new AddListenerRequest(existing != null ? existing : registration));
    }

    /**
     * Answered by onStatus: 0, or 4002 when the listener was not added.
     */
    public void removeListener(StatusCallbacks callbacks, ListenerRegistration registration)
            throws RemoteException {
        // Also fetched first, so a disconnected client throws before the map changes.
        WearableService2 current = getService();
        ListenerRegistration added = registrations.remove(registration);
        if (added == null) {
            // Answered here in process, synchronously on the caller's thread, with no round trip
            // to the service.
            callbacks.onStatus(new Status(4002));
            return;
        }
        // Sends the stored instance rather than the argument, since its binder is the one the
        // service received.
        current.removeListener(callbacks, new RemoveListenerRequest(added));
    }

    /**
     * StatusCallbacks of one call. Every answer completes the call with its status alone, which is
     * the result of the calls answered by onStatus and a failure for the others; a call overrides
     * the answer it expects.
     */
    public static class Callbacks extends StatusCallbacks.Stub {

        /**
         * May be null, as in disconnect; callers that pass null must override every answer the
         * service can send.
         */
        private final ApiCall<?, ?> call;

        public Callbacks(ApiCall<?, ?> call) {
            this.call = call;
        }

        @Override
        public void onStatus(Status status) {
            call.fail(status);
        }

        @Override
        public void onSendMessage(Status status, int requestId) {
            call.fail(status);
        }

        @Override
        public void onDataItem(Status status, DataItemParcelable item) {
            call.fail(status);
        }

        @Override
        public void onDataItems(DataHolder holder) {
            // onDataItems carries no separate status, so the code comes from the holder, or from
            // ApiCall.INTERNAL_ERROR when no holder arrived.
            call.fail(new Status(holder != null ? holder.getStatusCode() : ApiCall.INTERNAL_ERROR));
        }

        @Override
        public void onDeleted(Status status, int count) {
            call.fail(status);
        }

        @Override
        public void onFd(Status status, ParcelFileDescriptor fd) {
            call.fail(status);
        }

        @Override
        public void onNodes(Status status, List<NodeHolder> nodes) {
            call.fail(status);
        }

        @Override
        public void onLocalNode(Status status, NodeHolder node) {
            call.fail(status);
        }

        @Override
        public void onConfig(Status status, ConnectionConfiguration config) {
            call.fail(status);
        }
    }
}
