/*
 * Ties a sync routine to an MQTT service and a Bluetooth node channel, and calls sendSync whenever
 * either of them becomes relevant. The constructor binds MqttService only when both the client id
 * and the role are non-empty, and passes them as the "ID" and "ROLE" extras. Once the service is
 * bound, it gets the MQTT status listener and an immediate sync. sendSync is also triggered when
 * the node channel is swapped, when MQTT reports connected, and when the channel enters or leaves
 * state 3.
 */
package com.renralia.android.sync;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.renralia.android.node.Channel;
import com.renralia.android.node.bluetooth.BluetoothChannelBase;
import com.renralia.log.Logger;
import com.renralia.mqtt.MqttStatusListener;
import com.renralia.mqtt.client.service.MqttService;

public class ServerSyncManager {
    private final String tag;
    private String serviceTag;
    private MqttService mqttService;
    private MqttStatusListener mqttCallback;
    private BluetoothChannelBase nodeChannel;
    private NodeListener nodeListener;
    private String clientId;
    private String role;

    public class LocalBinder extends Binder {
    }

    private LocalBinder localBinder;
    private ServiceConnection connection;

    public ServerSyncManager(Context context, String clientId, String role) {
        tag = "SyncWithServerService";
        serviceTag = "SyncWithServerService";
        mqttService = null;
        mqttCallback = null;
        nodeChannel = null;
        nodeListener = null;
        localBinder = new LocalBinder();
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                Log.d(serviceTag, "connect with mqtt service");
                // The cast assumes the binder is MqttService's local binder from the same process;
                // any other binder type throws ClassCastException.
                MqttService.LocalBinder _localBinder = (MqttService.LocalBinder) binder;
                mqttService = _localBinder.getService();
                // Connection callbacks only arrive after bindService below, so mqttCallback has
                // already been assigned by the time this line runs.
                mqttService.setStatusListener(mqttCallback);
                sendSync();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Logger.debug(tag, "onServiceDisconnected()");
                // Only the reference is cleared; the listener set on the service is not removed
                // and no rebind is attempted here.
                mqttService = null;
            }
        };

        Log.d(serviceTag, "on create");

        nodeListener = new NodeListener();
        mqttCallback = new MqttCallback();
        this.clientId = clientId;
        this.role = role;

        // With a null or empty id or role, no bind happens. mqttService then stays null and the
        // connection-driven syncs never fire, while channel-driven syncs still do.
        if (isNonEmpty(this.clientId) && isNonEmpty(this.role)) {
            Log.d(serviceTag, "binding service");
            Intent intent = new Intent(context, MqttService.class);
            intent.putExtra("ID", this.clientId);
            intent.putExtra("ROLE", this.role);
            // Flag value 1 is Context.BIND_AUTO_CREATE, which starts the service if it isn't
            // already running.
            context.bindService(intent, connection, 1);
        }
    }

    public void setNodeChannel(BluetoothChannelBase nodeChannel) {
        // This is a reference comparison, so passing the current channel again does nothing. The
        // listener is removed from the old channel before the swap so that the old channel's
        // events stop triggering syncs. A null argument just detaches the listener and still
        // syncs.
        if (this.nodeChannel != nodeChannel) {
            unregisterNodeListener();
            this.nodeChannel = nodeChannel;
            registerNodeListener();
            sendSync();
        }
    }

    public void registerNodeListener() {
        // Does nothing when no channel is set.
        if (nodeChannel != null) {
            nodeChannel.addStateListener(nodeListener);
        }
    }

    public void unregisterNodeListener() {
        if (nodeChannel != null) {
            nodeChannel.removeStateListener(nodeListener);
        }
    }

    public void sendSync() {
        Log.d(serviceTag, "send called");

        // Each call starts a separate new thread, so repeated triggers each get their own thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
            }
        }).start();
    }

    private boolean isNonEmpty(String s) {
        // Both null and "" count as empty; a whitespace-only string passes.
        return s != null && !"".equals(s);
    }

    class NodeListener implements Channel.StateListener {
        @Override
        public void onStateChanged(int prevState, int currState, Object extra) {
            // Sync whenever the channel enters or leaves state 3
            if (prevState != currState && (currState == 3 || prevState == 3)) {
                // For example, 2 to 3 and 3 to 0 both sync, while 1 to 2 and 3 to 3 do not.
                sendSync();
            }
        }
    }

    class MqttCallback implements MqttStatusListener {
        @Override
        public void onConnecting() {
        }

        @Override
        public void onConnected() {
            // Only a completed MQTT connection triggers a sync; connecting and disconnected events
            // are ignored.
            sendSync();
        }

        @Override
        public void onDisconnected() {

        }
    }
}
