/*
 * Serves one app's wearable requests. Each Binder method wraps its work in a RemoteCallback, and
 * execute hands it to the service's worker pool. The task then answers the client's
 * StatusCallbacks with a Status whose code is 0 on success and 8 when the work threw. Events reach
 * the app along a second path: queueEvent adds them to a concurrent queue, and process later
 * drains it to the listeners held in the listeners map, which AddListenerTask and
 * RemoveListenerTask change through getListeners. shutdown empties both the map and the queue.
 */
package com.renralia.android.wearable;

import android.content.IntentFilter;
import android.net.Uri;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;

import com.renralia.android.asset.AssetRef;
import com.renralia.android.asset.ChannelInfo;
import com.renralia.android.channel.ChannelHandler;
import com.renralia.android.common.api.Status;
import com.renralia.android.storage.DataItemCodec;
import com.renralia.android.threading.RemoteCallback;
import com.renralia.android.transport.AssetStore;
import com.renralia.android.transport.AssetTransport;
import com.renralia.android.transport.DataItemService;
import com.renralia.android.transport.MessageTransport;
import com.renralia.android.transport.NodeTransport;
import com.renralia.android.wearable.event.WearableEvent;
import com.renralia.android.wearable.internal.AddListenerRequest;
import com.renralia.android.wearable.internal.ConnectionConfiguration;
import com.renralia.android.wearable.internal.DataHolder;
import com.renralia.android.wearable.internal.DataItemParcelable;
import com.renralia.android.wearable.internal.NodeHolder;
import com.renralia.android.wearable.internal.RemoveListenerRequest;
import com.renralia.android.wearable.internal.StatusCallbacks;
import com.renralia.android.wearable.internal.WearableService2;
import com.renralia.android.wearable.listener.AddListenerTask;
import com.renralia.android.wearable.listener.ListenerDeathRecipient;
import com.renralia.android.wearable.listener.RemoveListenerTask;
import com.renralia.log.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;

/**
 * The per-app implementation of WearableService2, handed out by WearableServiceBroker for one AppKey.
 * Each call runs on the service's worker pool and is answered through exactly one StatusCallbacks
 * method. It also keeps the app's registered WearableListeners and delivers queued events to them.
 */
public class AppListener extends WearableService2.Stub {
    private static final String TAG = "AppListener";

    private final WearableService service;
    private final AppKey appKey;
    /**
     * Listener binder -> its ListenerDeathRecipient (callback and filters). Changed by the listener
     * tasks; ListenerDeathRecipient locks on it.
     */
    private final ConcurrentMap<IBinder, IBinder.DeathRecipient> listeners = new ConcurrentHashMap<IBinder, IBinder.DeathRecipient>();
    /**
     * Filled from any thread by queueEvent, drained by process and emptied by shutdown.
     */
    private final ConcurrentLinkedQueue<WearableEvent> events = new ConcurrentLinkedQueue<WearableEvent>();

    public AppListener(WearableService service, AppKey appKey) {
        this.service = service;
        this.appKey = appKey;
    }

    /**
     * Static accessor that hands the listener tasks the live map, not a copy, so their changes are
     * seen by process and shutdown.
     */
    public static ConcurrentMap<IBinder, IBinder.DeathRecipient> getListeners(AppListener listener) {
        return listener.listeners;
    }

    /**
     * Only enqueues; nothing reaches a listener until process runs.
     */
    public void queueEvent(WearableEvent evt) {
        events.add(evt);
    }

    /**
     * Runs on the WearableHandler thread: hands every queued event to each registered listener whose
     * filters match it. Events queued while no listener is registered are dropped.
     */
    public void process() {
        WearableEvent evt;
        // Loops until the queue is empty, so events added during delivery are handled in the same
        // run.
        while ((evt = events.poll()) != null) {
            List<IBinder.DeathRecipient> targets;
            // Copying the values under the same lock the listener tasks take gives a stable
            // snapshot. A listener added or removed during dispatch takes effect from the next
            // event.
            synchronized (listeners) {
                targets = new ArrayList<IBinder.DeathRecipient>(listeners.values());
            }
            Uri uri = evt.getUri();
            for (IBinder.DeathRecipient target : targets) {
                // The cast relies on every map value being a ListenerDeathRecipient, which holds
                // the callback and filters used below.
                ListenerDeathRecipient recipient = (ListenerDeathRecipient) target;
                if (!matches(recipient.getFilters(), uri)) {
                    continue;
                }
                try {
                    evt.dispatch(recipient.getCallback());
                } catch (Exception e) {
                    // A dead listener is removed by its death recipient; a failing one must not
                    // stop delivery to the others.
                    Logger.warn(TAG, "Fail to dispatch " + evt + " to " + appKey.packageName, e);
                }
            }
        }
    }

    /**
     * No filters, or an event without a URI (peer connected/disconnected), always matches. Otherwise
     * one filter must match the event's wear://node/path URI; a filter without a data scheme puts no
     * limit on the URI.
     */
    private static boolean matches(IntentFilter[] filters, Uri uri) {
        if (filters == null || filters.length == 0 || uri == null) {
            return true;
        }
        for (IntentFilter filter : filters) {
            if (filter.countDataSchemes() == 0 || filter.matchData(null, uri.getScheme(), uri) >= 0) {
                return true;
            }
        }
        // Reached only when every filter names schemes and none of them matches, so the listener
        // is skipped for this event.
        return false;
    }

    /**
     * Runs the task on the service's worker pool. The task answers the client itself.
     */
    private void execute(final RemoteCallback task) {
        // Queuing the work lets the Binder thread return at once; the client gets its answer later
        // through its callbacks.
        WearableService.getExecutor(service).pool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    task.call();
                } catch (Exception e) {
                    Logger.warn(TAG, "Fail to answer " + appKey.packageName, e);
                }
            }
        });
    }

    /**
     * Applies the configuration (role, name, address). An existing ChannelHandler keeps its
     * channels, so an enabled configuration that changed the settings, or that follows a
     * disconnect, also (re)starts the link to the configured address.
     */
    @Override
    public void connect(final StatusCallbacks callbacks, final ConnectionConfiguration configuration) {
        execute(new RemoteCallback() {
            @Override
            public void call() {
                // A null configuration changes nothing and still answers 0.
                int code = 0;
                if (configuration != null) {
                    try {
                        ChannelHandler handler = ChannelHandler.getInstance();
                        // Read before applyConfiguration so that it reflects whether the link was
                        // wanted under the old settings.
                        boolean wanted = handler != null && handler.getConnectionConfiguration().isEnabled();
                        boolean changed = ChannelHandler.applyConfiguration(configuration);
                        // Example: settings were disabled, so wanted is false, and are now enabled
                        // but otherwise unchanged; changed is false and !wanted is true, so the
                        // client start is scheduled. If the settings were enabled both times and
                        // are unchanged, nothing is scheduled. If there is no handler yet, only
                        // applyConfiguration runs.
                        if (handler != null && configuration.isEnabled() && (changed || !wanted)) {
                            handler.scheduleClientStart();
                        }
                    } catch (Exception e) {
                        Logger.error(TAG, "connect failed", e);
                        code = 8;
                    }
                }
                callbacks.onStatus(new Status(code));
            }
        });
    }

    /**
     * Drops the link to the watch and keeps it down (the channels stop and no reconnect is made)
     * until a connect with an enabled configuration.
     */
    @Override
    public void disconnect(final StatusCallbacks callbacks) {
        execute(new RemoteCallback() {
            @Override
            public void call() {
                ChannelHandler handler = ChannelHandler.getInstance();
                if (handler != null) {
                    // Without a handler there is no link to stop, and the call still answers 0.
                    handler.scheduleMockStart();
                }
                callbacks.onStatus(new Status(0));
            }
        });
    }

    /**
     * The node id is not used: the message goes to the connected peer. Without a link the status is
     * 4000 (target node not connected) and the request id -1.
     */
    @Override
    public void sendMessage(final StatusCallbacks callbacks, final String nodeId, final String path, final byte[] payload) {
        execute(new RemoteCallback() {
            @Override
            public void call() {
                int requestId = -1;
                int code;
                try {
                    requestId = MessageTransport.getInstance().sendMessage(appKey, nodeId, path, payload);
                    // Only -1 from sendMessage maps to 4000; any other id, including 0, counts as
                    // sent. After an exception the id also stays -1, but the code is 8.
                    code = requestId == -1 ? 4000 : 0;
                } catch (Exception e) {
                    Logger.error(TAG, "sendMessage failed: " + path, e);
                    code = 8;
                }
                callbacks.onSendMessage(new Status(code), requestId);
            }
        });
    }

    /**
     * Asks the peer for every asset of the app's items at the URI that is not stored here yet.
     */
    @Override
    public void requestFile(final StatusCallbacks callbacks, final Uri uri) {
        execute(new RemoteCallback() {
            @Override
            public void call() {
                int code = 0;
                try {
                    // getDataItemsByUri is scoped by this app's key, so only the app's own items
                    // are scanned.
                    for (ChannelInfo item : DataItemService.getInstance().getDataItemsByUri(appKey, uri)) {
                        for (DataItemAsset asset : item.item.getAssets().values()) {
                            AssetRef ref = new AssetRef(item.owner, asset);
                            // Assets that already have a stored file are skipped, so repeating the
                            // call only fetches what is still missing. A failure partway through
                            // leaves the earlier fetches sent and answers 8.
                            if (AssetStore.getInstance().getAssetFile(ref) == null) {
                                AssetTransport.getInstance().sendFetchAsset(ref);
                            }
                        }
                    }
                } catch (Exception e) {
                    Logger.error(TAG, "requestFile failed: " + uri, e);
                    code = 8;
                }
                callbacks.onStatus(new Status(code));
            }
        });
    }

    /**
     * Answers the stored item. While the local node is unknown the request is buffered and the item
     * is null.
     */
    @Override
    public void putData(final StatusCallbacks callbacks, final PutDataRequest request) {
        execute(new RemoteCallback() {
            @Override
            public void call() {
                DataItemParcelable item = null;
                int code = 0;
                try {
                    // On any exception the client gets code 8 with a null item.
                    item = DataItemCodec.toParcelable(DataItemService.getInstance().putDataItem(appKey, request));
                } catch (Exception e) {
                    Logger.error(TAG, "putData failed: " + request, e);
                    code = 8;
                }
                callbacks.onDataItem(new Status(code), item);
            }
        });
    }

    @Override
    public void deleteData(final StatusCallbacks callbacks, final Uri uri) {
        execute(new RemoteCallback() {
            @Override
            public void call() {
                int count = 0;
                int code = 0;
                try {
                    // count stays 0 when the call throws, so the client receives 8 with a count of
                    // 0.
                    count = DataItemService.getInstance().deleteDataItem(appKey, uri);
                } catch (Exception e) {
                    Logger.error(TAG, "deleteData failed: " + uri, e);
                    code = 8;
                }
                callbacks.onDeleted(new Status(code), count);
            }
        });
    }

    /**
     * Always answers a list: a null URI gives all of the app's items, a URI without authority the
     * items at that path, a URI with authority at most one item.
     */
    @Override
    public void getDataItem(final StatusCallbacks callbacks, final Uri uri) {
        execute(new RemoteCallback() {
            @Override
            public void call() {
                List<DataItemParcelable> items = new ArrayList<DataItemParcelable>();
                int code = 0;
                try {
                    for (ChannelInfo item : DataItemService.getInstance().getDataItemsByUri(appKey, uri)) {
                        items.add(DataItemCodec.toParcelable(item));
                    }
                } catch (Exception e) {
                    Logger.error(TAG, "getDataItem failed: " + uri, e);
                    // Cleared so that a failure partway through never answers a partial list; the
                    // client gets code 8 with an empty list.
                    items.clear();
                    code = 8;
                }
                // The status code travels inside the DataHolder rather than as a separate Status
                // argument, and the third argument is always null here.
                callbacks.onDataItems(new DataHolder(code, items, null));
            }
        });
    }

    /**
     * Opens the stored file of the asset's digest; 13 when it is not stored here.
     */
    @Override
    public void getAsset(final StatusCallbacks callbacks, final Asset asset) {
        execute(new RemoteCallback() {
            @Override
            public void call() {
                ParcelFileDescriptor fd = null;
                int code;
                try {
                    // Only the asset's digest is looked up, together with this app's key, and its
                    // inline bytes, fd and URI are ignored. A null asset throws here and answers
                    // 8.
                    fd = AssetStore.getInstance().openFd(AssetRef.create(appKey, asset.getDigest()));
                    code = fd != null ? 0 : 13;
                } catch (Exception e) {
                    Logger.error(TAG, "getAsset failed: " + asset, e);
                    code = 8;
                }
                callbacks.onFd(new Status(code), fd);
            }
        });
    }

    /**
     * No link (no ChannelHandler yet) gives an empty list.
     */
    @Override
    public void getConnectedNodes(final StatusCallbacks callbacks) {
        execute(new RemoteCallback() {
            @Override
            public void call() {
                List<NodeHolder> nodes = new ArrayList<NodeHolder>();
                int code = 0;
                try {
                    ChannelHandler handler = ChannelHandler.getInstance();
                    if (handler != null) {
                        for (Node node : handler.getConnectedNodes()) {
                            // Each Node is copied into a parcelable NodeHolder carrying its id,
                            // display name and nearby flag.
                            nodes.add(new NodeHolder(node.getId(), node.getDisplayName(), node.isNearby()));
                        }
                    }
                } catch (Exception e) {
                    Logger.error(TAG, "getConnectedNodes failed", e);
                    // Cleared so that a failure mid-loop answers 8 with an empty list instead of
                    // some of the nodes.
                    nodes.clear();
                    code = 8;
                }
                callbacks.onNodes(new Status(code), nodes);
            }
        });
    }

    /**
     * 13 when the local node is unknown (no Bluetooth adapter or address).
     */
    @Override
    public void getLocalNode(final StatusCallbacks callbacks) {
        execute(new RemoteCallback() {
            @Override
            public void call() {
                NodeHolder holder = null;
                int code;
                try {
                    Node node = NodeTransport.getInstance().getLocalNode();
                    if (node != null) {
                        holder = new NodeHolder(node.getId(), node.getDisplayName(), node.isNearby());
                    }
                    // A null node from NodeTransport leaves the holder null, which is the only way
                    // to get 13 here.
                    code = holder != null ? 0 : 13;
                } catch (Exception e) {
                    Logger.error(TAG, "getLocalNode failed", e);
                    code = 8;
                }
                callbacks.onLocalNode(new Status(code), holder);
            }
        });
    }

    @Override
    public void getVersion(final StatusCallbacks callbacks) {
        execute(new RemoteCallback() {
            @Override
            public void call() {
                // No version data is sent, only status 0.
                callbacks.onStatus(new Status(0));
            }
        });
    }

    /**
     * The app is done with the service: its listeners are removed and its queued events dropped.
     */
    @Override
    public void shutdown(final StatusCallbacks callbacks) {
        execute(new RemoteCallback() {
            @Override
            public void call() {
                synchronized (listeners) {
                    // Unlinking under the lock means a listener's binder dying later no longer
                    // calls its recipient once the map is cleared, and the listener tasks cannot
                    // change the map mid-loop.
                    for (Map.Entry<IBinder, IBinder.DeathRecipient> entry : listeners.entrySet()) {
                        entry.getKey().unlinkToDeath(entry.getValue(), 0);
                    }
                    listeners.clear();
                }
                events.clear();
                callbacks.onStatus(new Status(0));
            }
        });
    }

    @Override
    public void addListener(StatusCallbacks callbacks, AddListenerRequest request) {
        // Registration runs on the worker pool like every other call, so process can still miss
        // this listener for events drained before the task runs.
        execute(new AddListenerTask(this, request, callbacks));
    }

    @Override
    public void removeListener(StatusCallbacks callbacks, RemoveListenerRequest request) {
        // Removal is likewise deferred to the pool, and until it runs the listener can still
        // receive events.
        execute(new RemoveListenerTask(this, request, callbacks));
    }
}
