/*
 * Registers this service as three kinds of listener on one shared client when created, and
 * unregisters it when destroyed, so events flow only while the service lives. After adding the
 * listeners it asks once for the connected nodes to set the connected flag; peer events then keep
 * the flag current. The service is start-only and sticky, so the system recreates it after a kill
 * and onCreate registers again.
 */
package com.renralia.watch;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.renralia.android.common.api.HllApiClient;
import com.renralia.android.common.api.ResultCallback;
import com.renralia.android.wearable.DataApi;
import com.renralia.android.wearable.DataEvent2;
import com.renralia.android.wearable.MessageApi;
import com.renralia.android.wearable.MessageEvent;
import com.renralia.android.wearable.Node;
import com.renralia.android.wearable.NodeApi;
import com.renralia.android.wearable.Wearable;
import com.renralia.android.wearable.internal.ListenerRegistration;
import com.renralia.companion.WatchApiClient;
import com.renralia.log.Logger;

/**
 * Keeps the app listening to the watch (started by StartReceiver): adds the message, data and node
 * listeners on WatchApiClient's client, hands messages to MessageRouter and data events to the
 * handlers in WatchListeners, and keeps WatchMessenger's connected flag in step with the watch.
 * The listeners are called on the client's looper, the main thread.
 */
public class DataLayerListenerService extends Service implements MessageApi.MessageListener,
        DataApi.DataListener, NodeApi.NodeListener {

    private static final String TAG = "DataLayerListenerService";

    private HllApiClient client;

    @Override
    public void onCreate() {
        super.onCreate();
        // The client is shared through WatchApiClient, and onDestroy removes the listeners from
        // this same client.
        client = WatchApiClient.getOrInit(getApplicationContext());
        Wearable.MessageApi.addListener(client, this);
        Wearable.DataApi.addListener(client, this);
        Wearable.nodeApi.addListener(client, this);
        // A watch connected before the listener was added raises no connect event.
        Wearable.nodeApi.getConnectedNodes(client).setResultCallback(
                new ResultCallback<NodeApi.GetConnectedNodesResult>() {
                    @Override
                    public void onResult(NodeApi.GetConnectedNodesResult result) {
                        if (result.getStatus().isSuccess()) {
                            // Connected when at least one node is reported; a failed query leaves
                            // the flag as it was.
                            WatchMessenger.getInstance().setConnected(!result.getNodes().isEmpty());
                        }
                    }
                });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system restarts the service after a kill; the intent, which is null on such a
        // restart, is not used.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses binding; the service is only ever started.
        return null;
    }

    @Override
    public void onDestroy() {
        Wearable.DataApi.removeListener(client, this);
        // The casts choose which of this object's listener roles each registration is built for,
        // since the service implements both.
        new ListenerRegistration(client.getLooper(), (MessageApi.MessageListener) this).remove(client);
        new ListenerRegistration(client.getLooper(), (NodeApi.NodeListener) this).remove(client);
        super.onDestroy();
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        Logger.debug(TAG, "message " + messageEvent.getPath());
        MessageRouter.dispatch(getApplicationContext(), messageEvent);
    }

    @Override
    public void onDataChanged(DataEvent2 events) {
        // Events are dispatched one by one, in order, on the main thread, so a slow handler delays
        // later events and other listener calls.
        for (int i = 0; i < events.getCount(); i++) {
            WatchListeners.dispatch(events.get(i));
        }
    }

    @Override
    public void onPeerConnected(Node node) {
        Logger.debug(TAG, "peer connected " + node.getId());
        WatchMessenger.getInstance().setConnected(true);
    }

    @Override
    public void onPeerDisconnected(Node node) {
        Logger.debug(TAG, "peer disconnected " + node.getId());
        // A single node's disconnect clears the flag even if another node is still connected.
        WatchMessenger.getInstance().setConnected(false);
    }
}
