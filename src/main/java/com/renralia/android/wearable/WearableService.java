/*
 * Runs as an Android service that brings up the storage, transport, queue and channel singletons
 * in onCreate and releases them in onDestroy. Binding with the WearConnectStatusBroker action
 * yields a connection-status binder; any other intent yields a WearableServiceBroker. Events for
 * an app are queued on a per-AppKey PackageRecord handled by eventHandler, and also on any
 * still-reachable AppListener mapped to that key, handled by notifyHandler. App discovery merges
 * packages exposing either BIND_LISTENER service action, cached briefly, with keys already in the
 * listener map.
 */
package com.renralia.android.wearable;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.HandlerThread;
import android.os.IBinder;

import com.renralia.android.channel.ChannelHandler;
import com.renralia.android.common.MmsHost;
import com.renralia.android.location.LocationServiceImpl.LocationDataListener;
import com.renralia.android.push.PushService;
import com.renralia.android.storage.AssetStorage;
import com.renralia.android.storage.GcHandler;
import com.renralia.android.storage.NodeDatabaseHelper;
import com.renralia.android.threading.WorkerExecutor;
import com.renralia.android.transport.AssetStore;
import com.renralia.android.transport.AssetTransport;
import com.renralia.android.transport.DataItemService;
import com.renralia.android.transport.DataSyncTransport;
import com.renralia.android.transport.MessageTransport;
import com.renralia.android.transport.MultiQueueReader;
import com.renralia.android.transport.MultiQueueWriter;
import com.renralia.android.transport.NodeTransport;
import com.renralia.android.util.SystemAppWhitelist;
import com.renralia.android.wearable.event.WearableEvent;
import com.renralia.log.Logger;
import com.renralia.wear.util.TimedCache;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class WearableService extends Service {
    private static final String TAG = "WearableService";
    /**
     * Processes PackageRecord messages on the WearableService thread; onDestroy sets it to null,
     * which queueEventAndNotify checks before posting.
     */
    private EventHandler eventHandler;
    /**
     * Posts AppListener notifications on a second thread, separate from eventHandler; also nulled
     * in onDestroy.
     */
    private WearableHandler notifyHandler;
    private final int cpuCount = Runtime.getRuntime().availableProcessors();
    /**
     * At least 10: with 4 processors cpuCount is 4 and poolSize is 10; with 16 processors both are
     * 16.
     */
    private final int poolSize = Math.max(cpuCount, 10);
    private Map<AppKey, PackageRecord> appStates = new ConcurrentHashMap();
    /**
     * Weak values let a listener be collected while still mapped, so a lookup can yield null;
     * every access in this class locks this map.
     */
    private HashMap<AppKey, WeakReference<AppListener>> listenerRefs = new HashMap();
    private final WorkerExecutor executor = new WorkerExecutor(this.cpuCount, this.poolSize, TimeUnit.SECONDS);
    /**
     * Caches the unfiltered service package list with a 5000L lifetime under the queried package
     * name, or under "null" for an all-apps query.
     */
    private final TimedCache<List<String>> packageCache = new TimedCache(100);

    public void onCreate() {
        super.onCreate();
        if (Logger.isDebugEnabled()) {
            Logger.debug(TAG, "onCreate()");
        }

        HandlerThread ht = new HandlerThread("WearableService");
        ht.start();
        this.eventHandler = new EventHandler(this, ht.getLooper());

        ht = new HandlerThread("WearableServiceHandler");
        ht.start();
        this.notifyHandler = new WearableHandler(this, ht.getLooper());

        this.registerComponents();
    }

    public void registerComponents() {
        AssetStorage.init(new NodeDatabaseHelper(this));
        MessageTransport.initialize(this);
        DataSyncTransport.initialize(this);
        NodeTransport.initialize(this);
        AssetTransport.init();
        AssetStore.init(this);
        DataItemService.init(this);
        MultiQueueWriter.getInstance().start();
        MultiQueueReader.getInstance().addListener(NodeTransport.getInstance());
        MultiQueueReader.getInstance().addListener(MessageTransport.getInstance());
        MultiQueueReader.getInstance().addListener(DataSyncTransport.getInstance());
        MultiQueueReader.getInstance().addListener(AssetTransport.getInstance());
        // setService and setLooper come before getInstance, so both are in place when the instance
        // is first fetched.
        HandlerThread channelHandlerThread = new HandlerThread("ChannelHandler");
        channelHandlerThread.start();
        ChannelHandler.setService(this);
        ChannelHandler.setLooper(channelHandlerThread.getLooper());
        ChannelHandler.getInstance();
        GcHandler.schedule();
        PushService.warmUp(this);
        // The check keeps an existing location listener in place if onCreate runs again in the
        // same process.
        if (!MmsHost.dataListeners.containsKey("/mms/location/set")) {
            MmsHost.dataListeners.put("/mms/location/set", new LocationDataListener(this));
        }

    }

    /**
     * Releases what registerComponents set up; the channel handler goes first and storage is
     * closed last.
     */
    public void unregisterComponents() {
        ChannelHandler.destroy();
        MessageTransport.release();
        DataSyncTransport.release();
        NodeTransport.release();
        AssetTransport.release();
        AssetStore.release();
        DataItemService.release();
        MultiQueueReader.reset();
        MultiQueueWriter.shutdown();
        GcHandler.reset();
        AssetStorage.close();
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Logger.isDebugEnabled()) {
            Logger.debug(TAG, "onStartCommand: " + intent);
        }

        // 1 is START_STICKY, so the system recreates the service after killing it.
        return 1;
    }

    public IBinder onBind(Intent in) {
        if (Logger.isDebugEnabled()) {
            Logger.debug(TAG, "onBind() :" + in);
        }
        // A null action, or any other action, gets the general broker binder.
        if (in.getAction() != null && in.getAction().equals("com.renralia.android.wearable.WearConnectStatusBroker"))
            return new WearConnectStatusBinder().asBinder();
        return new WearableServiceBroker(this).asBinder();
    }

    public void onDestroy() {
        if (Logger.isDebugEnabled()) {
            Logger.debug(TAG, "onDestroy()");
        }

        this.eventHandler.shutdown();
        this.eventHandler = null;
        this.notifyHandler.shutdown();
        this.notifyHandler = null;
        // Handlers and the executor are stopped before unregisterComponents releases the
        // transports and storage.
        this.executor.pool.shutdown();
        this.unregisterComponents();
        // Restart the service so it keeps running.
        startService(new Intent(this, WearableService.class));
        super.onDestroy();
    }

    /**
     * Creates a record on first use, bound to whatever eventHandler is current at that moment; no
     * code here removes records.
     */
    private PackageRecord getAppState(AppKey appKey) {
        PackageRecord ret = this.appStates.get(appKey);
        if (ret == null) {
            ret = new PackageRecord(this.eventHandler, appKey);
            this.appStates.put(appKey, ret);
        }

        return ret;
    }

    /**
     * A null pkg lists every app; otherwise the same discovered list is filtered by
     * arePackagesCompatible on each call, because the cache holds it unfiltered. A package whose
     * lookup throws NameNotFoundException is skipped.
     */
    private List<AppKey> queryAppKeys(String pkg) {
        List infos = null;
        if (pkg == null)
            infos = this.packageCache.get("null");
        else {
            infos = this.packageCache.get(pkg);
        }
        List pkgs;
        Iterator iter;
        if (infos == null) {
            PackageManager pm = this.getPackageManager();
            List resolveInfos = pm.queryIntentServices(new Intent("com.renralia.android.wearable.BIND_LISTENER"), 4);
            // Services for both listener actions are merged, so a package exposing several of them
            // appears more than once here; getAllAppKeys puts the result in a HashSet.
            resolveInfos.addAll(pm.queryIntentServices(new Intent("com.google.android.gms.wearable.BIND_LISTENER"), 4));
            pkgs = new ArrayList();

            ResolveInfo info;
            // The package name is added in the loop's update step, after next() has assigned info.
            for (iter = resolveInfos.iterator(); iter.hasNext(); pkgs.add(info.serviceInfo.packageName)) {
                info = (ResolveInfo) iter.next();
            }

            if (pkg == null) {
                this.packageCache.put("null", pkgs, 5000L);
            } else {
                this.packageCache.put(pkg, pkgs, 5000L);
            }
        } else {
            pkgs = infos;
        }

        ArrayList ret = new ArrayList(pkgs.size());
        Iterator pkgIter = pkgs.iterator();

        while (pkgIter.hasNext()) {
            String pkgName = (String) pkgIter.next();

            try {
                if (pkg == null) {
                    ret.add(AppKeyGen.getAppKey(this, pkgName));
                } else if (SystemAppWhitelist.arePackagesCompatible(pkgName, pkg)) {
                    ret.add(AppKeyGen.getAppKey(this, pkgName));
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        return ret;
    }

    /**
     * The event is always queued on the app's record, even when eventHandler is null after
     * onDestroy. It is then posted to eventHandler and, if a listener is still reachable for the
     * key, also queued on that listener and posted to notifyHandler.
     */
    public static void queueEventAndNotify(WearableService s, AppKey appKey, WearableEvent evt) {
        if (Logger.isDebugEnabled()) {
            Logger.debug(TAG, "queueEventAndNotify: " + appKey.packageName + " " + evt);
        }

        PackageRecord appState = s.getAppState(appKey);
        appState.enqueueRequest(evt);
        EventHandler eventHandler = s.eventHandler;
        if (eventHandler != null) {
            eventHandler.obtainMessage(1, appState).sendToTarget();
        }

        AppListener listener = null;
        // Only the map read is locked; queueEvent runs outside the lock.
        synchronized (s.listenerRefs) {
            WeakReference listenerRef = (WeakReference) s.listenerRefs.get(appKey);
            if (listenerRef != null) {
                listener = (AppListener) listenerRef.get();
            }
        }

        WearableHandler notifyHandler = s.notifyHandler;
        if (notifyHandler != null && listener != null) {
            listener.queueEvent(evt);
            notifyHandler.obtainMessage(1, listener).sendToTarget();
        }

    }

    /**
     * Returns the live map, not a copy; the lock covers only the return, not the caller's use of
     * the map.
     */
    public static Map<AppKey, WeakReference<AppListener>> getListeners(WearableService s) {
        synchronized (s.listenerRefs) {
            return s.listenerRefs;
        }
    }

    public Set<AppKey> getAllAppKeys(String pkg) {
        Set allApps = new HashSet(this.queryAppKeys(pkg));
        // Keys that have an entry in listenerRefs are added even if no listener service was
        // discovered for them or they fail the package filter.
        synchronized (this.listenerRefs) {
            Iterator keyIter = this.listenerRefs.keySet().iterator();

            while (keyIter.hasNext()) {
                AppKey k = (AppKey) keyIter.next();
                if (Logger.isDebugEnabled()) {
                    Logger.debug(TAG, "getAllApps: k = " + k);
                }
                if (!allApps.contains(k)) {
                    allApps.add(k);
                }
            }

            return allApps;
        }
    }

    public static Set<AppKey> getAllApps(WearableService s) {
        return s.getAllAppKeys(null);
    }

    /**
     * For a key with package com.a, candidates are the apps passing the package filter against
     * com.a plus every listener-map key; only those where signaturesMatch(k, key) holds are
     * returned.
     */
    public static Set<AppKey> getCompatibleApps(WearableService s, AppKey key) {
        HashSet compatibleApps = new HashSet();
        Iterator appIter = s.getAllAppKeys(key.packageName).iterator();

        while (appIter.hasNext()) {
            AppKey k = (AppKey) appIter.next();
            if (SystemAppWhitelist.signaturesMatch(k, key)) {
                compatibleApps.add(k);
            }
        }

        return compatibleApps;
    }

    public static WorkerExecutor getExecutor(WearableService s) {
        return s.executor;
    }

    class WearConnectStatusBinder extends WearConnectStatusBroker.Stub {

        @Override
        public boolean isConnected() {
            return ChannelHandler.getInstance()
                    .getChannelManager().isAnyConnected();
        }

        @Override
        public String getAddress() {
            // Returns null when no channel is connected; otherwise returns the channel manager's
            // peer id.
            boolean connected = isConnected();
            Logger.debug(TAG, "queryConnectAddress connect ? " + connected);
            return connected ? ChannelHandler.getInstance().getChannelManager().getPeerId()
                    : null;
        }
    }
}
