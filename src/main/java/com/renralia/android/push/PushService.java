/*
 * Routes push messages from an MQTT service to registered apps and records a per-app name. Binding
 * lazily creates the handler and the PushManager and binds MqttService; once that service
 * connects, it is handed to the manager and used to publish register and unregister control
 * messages. Names are cached in a static map and persisted in private preferences, and a message
 * is delivered only when its expected name equals the stored name. Incoming messages are queued on
 * the handler, then dispatched on its thread to a per-app listener connection and to any
 * still-reachable stub. The handler also runs delayed listener unbinds, so onBind must run before
 * enqueueMessage or scheduleDisconnect.
 */
package com.renralia.android.push;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.renralia.android.wearable.AppKey;
import com.renralia.android.wearable.AppKeyGen;
import com.renralia.log.Logger;
import com.renralia.mqtt.client.service.MqttService;
import com.renralia.mqtt.messaging.PushProto;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class PushService extends Service {
    // Binder threads put stubs while the main handler reads them.
    private static Map<AppKey, WeakReference<PushServiceStub>> stubs = Collections.synchronizedMap(new HashMap<AppKey, WeakReference<PushServiceStub>>());
    /**
     * Listener connections per app, created on demand by getConnection and not removed anywhere in
     * this class; being static, they outlive a single service instance.
     */
    private static HashMap<AppKey, PushListenerConnection> connections = new HashMap();
    /**
     * Cache of registered names; loadName fills a missing key from preferences, so each key is
     * read from disk at most once.
     */
    private static HashMap<AppKey, String> names = new HashMap();
    private final String tag = "ExamplePushService";
    private final String pushControlTag = "PushControl";
    private PushHandler handler;
    private PushManager pushManager = null;
    private MqttService mqttService = null;
    SharedPreferences prefs = null;

    /**
     * Holds dispatchMessage's arguments as the payload of a handler message.
     */
    class PushMessage {
        public String expectedName;
        public String packageName;
        public String message;
        public boolean isCached;

        PushMessage(String expectedName, String appName, String message, boolean isCached) {
            this.expectedName = expectedName;
            this.packageName = appName;
            this.message = message;
            this.isCached = isCached;
        }
    }

    public PushService() {
    }

    @Override
    public void onCreate() {
        // Keys are the AppKey's string form, so names survive process restarts.
        this.prefs = getSharedPreferences("PUSH_NAMES", Context.MODE_PRIVATE);
    }

    /**
     * The empty connection exists only so BIND_AUTO_CREATE starts the service; this method never
     * unbinds it.
     */
    public static void warmUp(Context context) {
        context.bindService(new Intent(context, PushService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The no-argument Handler uses the looper of the thread calling onBind, and enqueueMessage
        // and scheduleDisconnect depend on this field being set here.
        if (this.handler == null)
            this.handler = new PushHandler();

        if (this.pushManager == null)
            this.pushManager = new PushManager(this);

        // mqttService stays null until mqttConnection's callback, so control messages sent before
        // then are not published.
        if (this.mqttService == null) {
            Log.d(tag, "binding mqtt service");
            Intent mqttIntent = new Intent(this, MqttService.class);
            this.bindService(mqttIntent, mqttConnection, Context.BIND_AUTO_CREATE);
        }
        return new PushServiceBroker(this).asBinder();
    }

    private void saveName(AppKey appKey, String name) {
        SharedPreferences.Editor editor = this.prefs.edit();
        // An empty name clears the cache but stores an empty string rather than removing the key,
        // so loadName later reads it back and caches it.
        if (TextUtils.isEmpty(name)) {
            this.names.remove(appKey);
            editor.putString(appKey.toString(), "");
        } else {
            this.names.put(appKey, name);
            editor.putString(appKey.toString(), name);
        }
        editor.commit();
    }

    private String loadName(AppKey appKey) {
        String name = "";
        if (this.names.containsKey(appKey)) {
            name = this.names.get(appKey);
        } else {
            name = this.prefs.getString(appKey.toString(), "");
            this.names.put(appKey, name);
        }
        return name;
    }

    public void registerApp(String packageName, String name) {
        Log.i(tag, "registering for " + packageName + ",name " + name);
        PushProto.ControlMessage request = new PushProto.ControlMessage();
        request.action = 1;
        request.packageName = packageName;
        // Only a non-empty name is published, but saveName still runs either way, so an empty name
        // clears the stored one.
        if (!TextUtils.isEmpty(name)) {
            request.name = name;
            // Reading the field once into a local keeps the null check and publish on the same
            // reference if a disconnect clears the field in between.
            MqttService service = mqttService;
            if (service != null)
                service.publish("", pushControlTag, PushProto.ControlMessage.toBytes(request));

        }

        AppKey appKey;
        try {
            // For an unknown package nothing is stored, even though the control message may
            // already have been published.
            appKey = AppKeyGen.getAppKey(this, packageName);
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }
        saveName(appKey, name);
    }

    public void unregisterApp(String packageName) {
        PushProto.ControlMessage request = new PushProto.ControlMessage();
        request.action = 2;
        request.packageName = packageName;
        MqttService service = mqttService;
        if (service != null)
            service.publish("", pushControlTag, PushProto.ControlMessage.toBytes(request));
        AppKey appKey;
        try {
            appKey = AppKeyGen.getAppKey(this, packageName);
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }
        saveName(appKey, "");
    }

    /**
     * Returns the shared synchronized map itself; the lock only covers reading the reference, so
     * callers that iterate must synchronize on the map.
     */
    public static Map<AppKey, WeakReference<PushServiceStub>> getStubs() {
        synchronized (stubs) {
            return stubs;
        }
    }

    private PushListenerConnection getConnection(AppKey appKey) {
        PushListenerConnection conn = connections.get(appKey);
        if (conn == null) {
            conn = new PushListenerConnection(this, appKey);
            connections.put(appKey, conn);
        }
        return conn;
    }

    /**
     * Resolves the package to a key, drops the message if its expected name differs from the
     * stored one, then delivers it to the per-app connection and, if the stub is still alive, to
     * its listeners.
     */
    public void dispatchMessage(String expectedName, String appName, String message, boolean isCached) {
        AppKey appKey;
        try {
            appKey = AppKeyGen.getAppKey(this, appName);
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }
        // This first loadName call may load the name from preferences into the cache, so the
        // comparison below reads from memory.
        Logger.debug(tag, "A message for name mismatch " + expectedName + ", getname " + loadName(appKey));
        if (!TextUtils.equals(expectedName, loadName(appKey)))
            return;

        getConnection(appKey).pushMessage(message, isCached);
        WeakReference<PushServiceStub> stubRef = getStubs().get(appKey);
        // The stub is weakly held and may already have been collected, in which case only the
        // connection receives the message.
        PushServiceStub stub = stubRef != null ? stubRef.get() : null;
        if (stub != null) {
            Logger.debug(tag, "Found the stub, try pushing");
            stub.pushToListeners(message, isCached);
        }

    }

    public void enqueueMessage(String expectedName, String appName, String message, boolean isCached) {
        PushMessage pushMessage = new PushMessage(expectedName, appName, message, isCached);
        // Code 1 defers dispatch to the handler's thread, so delivery runs in queue order.
        handler.obtainMessage(1, pushMessage).sendToTarget();
    }

    public void scheduleDisconnect(PushListenerConnection conn, Long delay) {
        // Code 2 unbinds the connection after the delay in milliseconds; a null delay would fail
        // when unboxed.
        Message msg = handler.obtainMessage(2, conn);
        handler.sendMessageDelayed(msg, delay);
    }

    class PushHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                PushMessage pushMessage = (PushMessage) msg.obj;
                PushService.this.dispatchMessage(pushMessage.expectedName, pushMessage.packageName, pushMessage.message, pushMessage.isCached);
            } else if (msg.what == 2) {
                PushListenerConnection conn = (PushListenerConnection) msg.obj;
                conn.unbindListener();
            }
        }
    }

    private ServiceConnection mqttConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Logger.debug(tag, "connect with mqtt service");
            // This cast holds only when MqttService returns its LocalBinder, meaning it runs in
            // this process.
            MqttService.LocalBinder mqttServiceBinder = (MqttService.LocalBinder) iBinder;
            mqttService = mqttServiceBinder.getService();
            pushManager.attachClient(mqttService);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Logger.debug(tag, "onServiceDisconnected()");
            // Later publishes are skipped until the service connects again and this field is
            // reset.
            mqttService = null;


        }
    };


}
