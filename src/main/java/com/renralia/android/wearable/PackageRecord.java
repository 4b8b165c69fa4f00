/*
 * Tracks one client package that hosts a listener service. It resolves which bind action that
 * package exports, binds to it, holds the resulting WearableListener and keeps a queue of
 * WearableEvent objects waiting to be delivered. resolveService must succeed before bind, because
 * it chooses the Intent that bind uses. Connect and disconnect callbacks change no state here;
 * they post messages, with this record attached, to the shared EventHandler.
 */
package com.renralia.android.wearable;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.Message;

import com.renralia.android.wearable.event.WearableEvent;
import com.renralia.android.wearable.internal.WearableListener;
import com.renralia.log.Logger;
import com.renralia.wear.util.TimedCache;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * 建立 WearableListener 服务和客户端应用程序之间的连接，以便分配 IPC 事件。
 *
 *报告包含一条挂起请求队列的包名称和 IPC 连接状态。建立连接时，它也包含 IPC 层 WearableListener 服务，
 * 用于 IPC 层与客户端应用程序之间的进一步通信。
 */
public final class PackageRecord implements ServiceConnection{

    private final EventHandler handler;

    private final AppKey appKey;
    /**
     * Pending events in FIFO order; the queue methods below lock on this deque itself.
     */
    private final ArrayDeque<WearableEvent> requests = new ArrayDeque<WearableEvent>();

    private boolean bound;
    private WearableListener service;
    private Intent bindIntent;

    /**
     * Shared by all records. It maps package plus action to the package names of matching
     * services, so a repeated lookup within QUERY_CACHE_TIMEOUT milliseconds skips the
     * PackageManager.
     */
    private static final TimedCache<List<String>> queryCache =
            new TimedCache<List<String>>(50);

    public PackageRecord(EventHandler eventHandler, AppKey key) {
        handler = eventHandler;
        appKey = key;
    }

    public AppKey getClientInfo() {
        return appKey;
    }

    /**
     * Replaces any held service; a different binder only triggers a warning, and the new one still
     * wins.
     */
    public void attachBinder(IBinder binder) {
        if (service != null && binder != service.asBinder()) {
            Logger.warn("PackageRecord", "Duplicate service for " + this);
        }
        service = WearableListener.Stub.asInterface(binder);

    }



    public void enqueueRequest(WearableEvent request) {
        synchronized (requests) {
            requests.add(request);
        }
    }

    /**
     * 在此包中查找监听服务，只有恰好一个服务时返回 true。
     */
    public boolean resolveService(Context ctx) {
        // The package's own bind action is tried first; the second action is used only when the
        // first resolves nothing.
        Intent bindIntent1 = new Intent(WEARABLE_BIND_INTENT).setPackage(appKey.packageName);   //com.renralia.android.wearable.BIND_LISTENER
        Intent bindIntent2 = new Intent("com.google.android.gms.wearable.BIND_LISTENER").setPackage(appKey.packageName);
        if (!queryServices(ctx, bindIntent1).isEmpty()) {                                                        //If our custom service is available
            this.bindIntent = bindIntent1;
        } else if (!queryServices(ctx, bindIntent2).isEmpty()) {
            this.bindIntent = bindIntent2;
        } else {
            return false;
        }

        // Repeats the lookup for the chosen Intent to count its matches; bindIntent stays set even
        // when the count is not one.
        List<String> services = queryServices(ctx, bindIntent);
        if (services.size() > 1){//ensure uniqueness
            Logger.warn("PackageRecord", "More than one service defined for " + appKey.packageName);
        }
        // Example: two services answering the action give size 2, a warning and false.
        return services.size() == 1;
    }

    public final String getPackageName() {
        return appKey.packageName;
    }

    /**
     * Needs bindIntent from a prior resolveService call. BIND_AUTO_CREATE starts the service if it
     * is not running, and bound records only whether the bind request was accepted.
     */
    public boolean bind(Context ctx) {
        bound = ctx.bindService(bindIntent, this, Context.BIND_AUTO_CREATE);
        return bound;
    }

    /**
     * bound is cleared even when unbindService throws, and service is dropped even if no bind was
     * made, so later calls see a detached record.
     */
    public void unbind(Context ctx) {
        if (bound) {
            try {
                ctx.unbindService(this);
            } catch (IllegalArgumentException e) {
                Logger.error("PackageRecord", "fail to unbind", e);
            }
            bound = false;
        }
        service = null;
    }

    public boolean isBound() {
        return bound;
    }

    public WearableListener getService() {
        return service;
    }

    public void clearService() {
        service = null;
    }

    /**
     * 返回请求队列中的下一个请求， 而不移除该请求。如果队列为空，则返回空。可以从任何线程调用。
     */
    public WearableEvent peekRequest() {
        synchronized (requests) {
            return requests.peek();
        }
    }

    /**
     * 返回请求队列中的下一个请求， 并从队列中删除该请求。队列为空时抛出异常。可以从任何线程调用。
     */
    public WearableEvent removeRequest() {
        synchronized (requests) {
            return requests.remove();
        }
    }

    /**
     * 清除所有挂起的请求。可以从任何线程调用。
     */
    public void clearRequests() {
        synchronized (requests) {
            requests.clear();
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        if (Logger.isDebug()) {
            Logger.debug("PackageRecord", "connected - " + appKey.packageName);
        }
        // The binder goes to the handler in a parcelable wrapper under the key "binder" rather
        // than being stored here; message code 2 is used for connections.
        Message msg = EventHandler.buildMessage(handler, this, 2);
        msg.getData().putParcelable("binder", new IBinderPacelable(service));
        msg.sendToTarget();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        if (Logger.isDebug()) {
            Logger.debug("PackageRecord", "disconnected - " + appKey.packageName);
        }
        // Code 3 is posted for disconnects and carries no data; the held service is left untouched
        // here.
        Message msg = EventHandler.buildMessage(handler, this, 3);
        msg.sendToTarget();
    }

    @Override
    public String toString() {
        return "PackageRecord[" + appKey.packageName + ": size=" + requests.size() + "]";
    }

    private List<String> queryServices(Context ctx, Intent intent) {
        String key = intent.getPackage() + intent.getAction();

        List<String> services = queryCache.get(key);

        if (services == null) {
            services = new ArrayList<String>();
            List<ResolveInfo> resolveInfos = ctx.getPackageManager().queryIntentServices(intent, 0);
            for (ResolveInfo info:resolveInfos){
                // Stores the owning package name for each match, so the list length equals the
                // number of matching services.
                services.add(info.serviceInfo.packageName);
            }

            queryCache.put(key, services, QUERY_CACHE_TIMEOUT);
        }

        return services;
    }

    public static final String WEARABLE_BIND_INTENT = "com.renralia.android.wearable.BIND_LISTENER";

    private final static long QUERY_CACHE_TIMEOUT = 5000;
}
