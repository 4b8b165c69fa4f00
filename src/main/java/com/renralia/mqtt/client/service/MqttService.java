/*
 * Keeps one MQTT connection for the bound client and routes payloads both ways. start builds the
 * paho client and options, and connect issues the asynchronous connect. A failed attempt goes
 * through scheduleRetry and comes back to connect after the configured timeout. Callback
 * subscribes on each completed connect, reports connected once the broker acknowledges that
 * subscription, and hands incoming payloads to topic listeners by the last topic level. Creating
 * and clearing the client happens under the service's own lock. Status changes go first to the
 * owner's listener, then to every added one.
 */
package com.renralia.mqtt.client.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;

import com.renralia.config.AppConfig;
import com.renralia.log.Logger;
import com.renralia.messaging.TopicListener;
import com.renralia.mqtt.MqttStatusListener;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Local service holding this client's MQTT connection (paho) to the broker of AppConfig. The
 * client id is the "ID" extra of the bind intent. A payload for client X under tag T, sent by S,
 * goes on the MQTT topic "X/S/T"; each client subscribes to "ID/#" and hands a payload to the
 * TopicListeners whose topic is T. Target "" stands for the server (AppConfig.getServerName()).
 */
public class MqttService extends Service {
    private static final String TAG = "MqttService";
    public static final String EXTRA_ID = "ID";
    public static final String EXTRA_ROLE = "ROLE";
    /**
     * QoS 1 is MQTT's at-least-once level and is used for both publishing and the subscription, so
     * a listener can receive the same payload twice.
     */
    private static final int QOS = 1;

    private final LocalBinder binder = new LocalBinder();
    /**
     * Copy-on-write lists let paho's callback thread iterate while binders add listeners, with no
     * locking; nothing in this class removes an entry.
     */
    private final List<TopicListener> topicListeners = new CopyOnWriteArrayList<TopicListener>();
    private final List<MqttStatusListener> statusListeners = new CopyOnWriteArrayList<MqttStatusListener>();
    // The one listener set by the binding owner (setStatusListener replaces it).
    private MqttStatusListener statusListener;
    /**
     * Runs the delayed connect retries; it is created in onCreate and is the first thing shut down
     * in onDestroy.
     */
    private ScheduledExecutorService retryExecutor;
    /**
     * Null until start succeeds and null again after onDestroy; start treats a non-null value as
     * "already started". It is written under the service lock and read without it in publish.
     */
    private MqttAsyncClient client;
    private MqttConnectOptions options;
    /**
     * Serves as the MQTT client id, the first level of the subscription filter and the sender
     * level of every published topic.
     */
    private String clientId;
    private String role;

    public class LocalBinder extends Binder {
        public MqttService getService() {
            return MqttService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        retryExecutor = Executors.newSingleThreadScheduledExecutor();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binds without an id (PushService) keep the id of an earlier bind.
        if (intent != null && intent.hasExtra(EXTRA_ID)) {
            clientId = intent.getStringExtra(EXTRA_ID);
            role = intent.getStringExtra(EXTRA_ROLE);
            Logger.debug(TAG, "bound as " + clientId + " (" + role + ")");
        }
        return binder;
    }

    @Override
    public void onDestroy() {
        // Shut down before the client is closed so that no queued retry reaches connect
        // afterwards; shutdownNow also drops retries that have not run yet.
        retryExecutor.shutdownNow();
        synchronized (this) {
            if (client != null) {
                try {
                    // Waits up to one second to quiesce and one second for the disconnect before
                    // the connection is dropped.
                    client.disconnectForcibly(1000, 1000);
                } catch (MqttException e) {
                    // not connected
                }
                try {
                    client.close(true);
                } catch (MqttException e) {
                    Logger.warn(TAG, "closing the mqtt client failed", e);
                }
                // Cleared so that a later connect or publish finds no client and returns.
                client = null;
            }
        }
        super.onDestroy();
    }

    /**
     * Connects to the broker once; later calls do nothing. Needs the client id of a bind intent.
     */
    public synchronized void start() {
        // When AppConfig has it disabled, nothing is created and client stays null, so a call made
        // after it is enabled can still start.
        if (!AppConfig.isEnabled() || client != null) {
            return;
        }
        if (TextUtils.isEmpty(clientId)) {
            Logger.warn(TAG, "no client id, mqtt not started");
            return;
        }
        try {
            // MemoryPersistence keeps in-flight QoS 1 state only in memory, so that state is lost
            // with the process.
            client = new MqttAsyncClient(AppConfig.getBrokerUrl(), clientId, new MemoryPersistence());
        } catch (MqttException e) {
            Logger.error(TAG, "cannot create the mqtt client for " + AppConfig.getBrokerUrl(), e);
            return;
        }
        // The callback is set before connecting so that the first connectComplete is not missed.
        client.setCallback(new Callback());
        options = new MqttConnectOptions();
        options.setUserName(AppConfig.getAdminName());
        options.setPassword(AppConfig.getPassword().toCharArray());
        options.setKeepAliveInterval(AppConfig.getPingInterval());
        options.setConnectionTimeout(AppConfig.getTimeout());
        // With a clean session the broker keeps no subscriptions or queued messages for this id
        // between connections.
        options.setCleanSession(true);
        // Paho reconnects by itself after a lost connection; a failed first connect is retried below.
        options.setAutomaticReconnect(true);
        connect();
    }

    private synchronized void connect() {
        if (client == null) {
            return;
        }
        // Listeners are told "connecting" on every attempt, including each retry.
        notifyConnecting();
        try {
            // The result arrives on a paho thread. Success is left silent here because
            // connectComplete reports it only after subscribing.
            client.connect(options, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken token) {
                }

                @Override
                public void onFailure(IMqttToken token, Throwable e) {
                    Logger.warn(TAG, "connect to " + AppConfig.getBrokerUrl() + " failed", e);
                    notifyDisconnected();
                    scheduleRetry();
                }
            });
        } catch (MqttException e) {
            Logger.warn(TAG, "connect to " + AppConfig.getBrokerUrl() + " failed", e);
            // A connect that throws at once is retried the same way, but on this path listeners
            // get no disconnected notice.
            scheduleRetry();
        }
    }

    /**
     * Example: a timeout of 30 schedules the retry 30 seconds later. Each failed retry schedules
     * the next one, so attempts repeat until one succeeds or the executor is shut down in
     * onDestroy.
     */
    private void scheduleRetry() {
        if (retryExecutor.isShutdown()) {
            return;
        }
        retryExecutor.schedule(new Runnable() {
            @Override
            public void run() {
                connect();
            }
        }, AppConfig.getTimeout(), TimeUnit.SECONDS);
    }

    public void setStatusListener(MqttStatusListener listener) {
        statusListener = listener;
    }

    // For LinkClient, which follows the connection beside the binding owner's listener.
    public void addStatusListener(MqttStatusListener listener) {
        statusListeners.add(listener);
    }

    public void addTopicListener(TopicListener listener) {
        topicListeners.add(listener);
    }

    /**
     * Sends payload to the client target (or the server when target is empty) under topic.
     * Dropped with a warning while not connected.
     */
    public void publish(String target, String topic, byte[] payload) {
        // Example: with clientId "w1", target "w2" and topic "Push", the payload goes to
        // "w2/w1/Push". With an empty or null target, the first level is the server name instead.
        String to = TextUtils.isEmpty(target) ? AppConfig.getServerName() : target;
        // Read once into a local so that the check and the publish use the same client.
        MqttAsyncClient c = client;
        if (c == null || !c.isConnected()) {
            Logger.warn(TAG, "not connected, dropped " + topic + " for " + to);
            return;
        }
        try {
            // Not retained, so the broker keeps no copy for later subscribers. The call only
            // queues the send and does not wait for delivery.
            c.publish(to + "/" + clientId + "/" + topic, payload, QOS, false);
        } catch (MqttException e) {
            Logger.error(TAG, "publish " + topic + " to " + to + " failed", e);
        }
    }

    private void notifyConnecting() {
        // Copied to a local so that a concurrent setStatusListener cannot make it null between the
        // check and the call.
        MqttStatusListener owner = statusListener;
        if (owner != null) {
            owner.onConnecting();
        }
        for (MqttStatusListener listener : statusListeners) {
            listener.onConnecting();
        }
    }

    private void notifyConnected() {
        MqttStatusListener owner = statusListener;
        if (owner != null) {
            owner.onConnected();
        }
        for (MqttStatusListener listener : statusListeners) {
            listener.onConnected();
        }
    }

    private void notifyDisconnected() {
        MqttStatusListener owner = statusListener;
        if (owner != null) {
            owner.onDisconnected();
        }
        for (MqttStatusListener listener : statusListeners) {
            listener.onDisconnected();
        }
    }

    private class Callback implements MqttCallbackExtended {
        @Override
        public void connectComplete(boolean reconnect, String serverURI) {
            Logger.debug(TAG, (reconnect ? "reconnected to " : "connected to ") + serverURI);
            // Clean sessions drop subscriptions, so subscribe on every connect; connected once
            // the subscription stands.
            try {
                // Example: id "w1" subscribes to "w1/#", which matches every topic under "w1" at
                // any depth.
                client.subscribe(clientId + "/#", QOS, null, new IMqttActionListener() {
                    @Override
                    public void onSuccess(IMqttToken token) {
                        notifyConnected();
                    }

                    @Override
                    public void onFailure(IMqttToken token, Throwable e) {
                        // If the subscription fails, listeners are left at "connecting"; nothing
                        // is retried until the next connectComplete.
                        Logger.error(TAG, "subscribe failed", e);
                    }
                });
            } catch (MqttException e) {
                Logger.error(TAG, "subscribe failed", e);
            }
        }

        @Override
        public void connectionLost(Throwable cause) {
            Logger.warn(TAG, "connection lost", cause);
            // With automatic reconnect on, paho reconnects by itself, and the next connectComplete
            // restores the subscription and the connected notice.
            notifyDisconnected();
        }

        @Override
        public void messageArrived(String topic, MqttMessage message) {
            // "ID/source/tag": the tag is the last level.
            String tag = topic.substring(topic.lastIndexOf('/') + 1);
            // Every listener whose topic matches gets the payload, in the order the listeners were
            // added, so two listeners on one tag both run.
            for (TopicListener listener : topicListeners) {
                if (tag.equals(listener.getTopic())) {
                    // An exception thrown back into paho would close the connection.
                    try {
                        listener.onMessage(message.getPayload());
                    } catch (RuntimeException e) {
                        Logger.error(TAG, "listener of " + tag + " failed", e);
                    }
                }
            }
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {
        }
    }
}
