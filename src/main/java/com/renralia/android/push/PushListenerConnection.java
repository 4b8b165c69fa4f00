/*
 * Delivers push messages to one target app's listener service, found by the BIND_LISTENER action
 * within that app's package. pushMessage() checks that exactly one such service exists. It then
 * calls the bound listener directly, queues the message while a binding is pending, or starts a
 * binding through ensureBound(). ListenerConnection flushes the queue once the service connects.
 * Every successful bind asks PushService to unbind again after the timeout, so later messages bind
 * anew.
 */
package com.renralia.android.push;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.RemoteException;

import com.renralia.android.push.aidl.PushListener;
import com.renralia.android.wearable.AppKey;
import com.renralia.android.wearable.AppKeyGen;
import com.renralia.log.Logger;
import com.renralia.wear.util.TimedCache;

import java.util.ArrayList;
import java.util.List;

public class PushListenerConnection {
    private final String tag = "PushLSConnection";
    private boolean bound = false;
    private AppKey target;
    private PushService service;
    private ListenerConnection serviceConnection;
    private PushListener listener;
    /**
     * Parallel to pendingCached: index i of both lists describes one queued message, so the two
     * must always grow and clear together.
     */
    private final List<String> pendingMessages = new ArrayList<String>();
    private final List<Boolean> pendingCached = new ArrayList<Boolean>();
    /**
     * Static, so every connection shares the query results, keyed by package name.
     */
    private static final TimedCache<List<String>> cache = new TimedCache<List<String>>(50);
    /**
     * Passed to scheduleDisconnect, which hands it to Handler.sendMessageDelayed, so each binding
     * is dropped 8000 ms after it starts.
     */
    private Long timeout = 8000L;

    public PushListenerConnection(PushService service, AppKey target) {
        this.target = target;
        this.service = service;
    }

    private Intent bindIntent;

    public boolean bindListener() {
        serviceConnection = new ListenerConnection();
        // bindIntent is set only by hasSingleListener(), so that check must have run before
        // binding.
        bound = service.bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        if (bound) {
            // The unbind is queued as soon as the bind starts; messages that arrive after it runs
            // trigger a fresh bind.
            service.scheduleDisconnect(this, timeout);
        }
        return bound;
    }

    public void unbindListener() {
        if (bound) {
            try {
                service.unbindService(serviceConnection);
            } catch (IllegalArgumentException e) {
                Logger.error(tag, "fail to unbind", e);
            }
            bound = false;
        }
        listener = null;
        serviceConnection = null;
    }

    public AppKey getTarget() {
        return target;
    }

    public String getPackageName() {
        return target.packageName;
    }

    public boolean hasSingleListener() {
        Intent intent = new Intent("com.renralia.android.push.BIND_LISTENER").setPackage(target.packageName);
        List<String> queryResult = queryServices(service, intent);
        if (queryResult.isEmpty()) {
            return false;
        }
        // The first intent found is kept and later gains message extras in pushMessage(); later
        // calls reuse it instead of replacing it.
        if (bindIntent == null) {
            bindIntent = intent;
        }
        // Both queries use the same package as the cache key, so this normally returns the list
        // cached by the first query.
        List<String> services = queryServices(service, bindIntent);
        if (services.size() > 1) {
            Logger.warn(tag, "More than one service defined for " + target.packageName);
        }
        // Zero services and several services both count as no single listener, so no bind is
        // attempted in either case.
        return services.size() == 1;
    }

    public boolean ensureBound() {
        if (!bound) {
            try {
                AppKey appKey = AppKeyGen.getAppKey(service, getPackageName());
                // The key derived for the installed package must still equal the key this
                // connection was created for; otherwise nothing is bound.
                if (!target.equals(appKey)) {
                    Logger.warn(tag, "appkey mismatch for " + getTarget() + " !=" + appKey);
                    return false;
                }
            } catch (PackageManager.NameNotFoundException e) {
                Logger.error(tag, "The app is not exists", e);
                return false;
            }

            if (!hasSingleListener()) {
                if (Logger.isDebugEnabled())
                    Logger.debug(tag, "No listener service found.");
                return false;
            }

            try {
                if (!this.bindListener()) {
                    // Resets the listener and connection fields after a failed bind; bound is
                    // already false, so unbindService is not called.
                    unbindListener();
                } else {
                    if (Logger.isDebugEnabled())
                        Logger.debug(tag, "binded " + getPackageName());
                    return true;
                }

            } catch (SecurityException e) {
                Logger.error(tag, "Security issues when connecting to " + getPackageName(), e);
                return false;
            }
            return false;
        }
        return true;
    }

    private List<String> queryServices(Context context, Intent intent) {
        // A cached list for the package is returned without asking the PackageManager; only on a
        // miss is the query run and stored, with 5000L as its lifetime argument.
        List<String> result = cache.get(intent.getPackage());
        if (result == null) {
            List<ResolveInfo> elements = context.getPackageManager().queryIntentServices(intent, 0);
            result = new ArrayList<String>();
            for (ResolveInfo element : elements) {
                // Only package names are kept, so the list counts the matching services but does
                // not identify them.
                result.add(element.serviceInfo.packageName);
            }
            cache.put(intent.getPackage(), result, 5000L);
        }
        return result;
    }

    /**
     * Synchronized with onServiceConnected, so a message cannot be queued after the queue has been
     * flushed but before listener is set.
     */
    public synchronized boolean pushMessage(String message, boolean isCached) {
        boolean pushStatus = false;

        if (hasSingleListener()) {
            bindIntent.putExtra("message", message);
            bindIntent.putExtra("isCached", isCached);
            if (listener != null) {
                // A RemoteException from the call is swallowed, and the method then reports false.
                try {
                    listener.onMessage(message, isCached);
                    pushStatus = true;

                } catch (RemoteException e) {
                }
            } else if (bound) {
                pendingMessages.add(message);
                pendingCached.add(isCached);
                pushStatus = true;
            } else {
                // With neither a listener nor a binding, this only starts a bind and returns
                // whether it began.
                pushStatus = ensureBound();
            }
        }
        return pushStatus;
    }

    class ListenerConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            synchronized (PushListenerConnection.this) {
                listener = PushListener.Stub.asInterface(iBinder);
                // Messages are replayed in arrival order; a failure for one is logged and the rest
                // are still sent.
                for (int i = 0; i < pendingMessages.size(); i++) {
                    try {
                        listener.onMessage(pendingMessages.get(i), pendingCached.get(i));
                    } catch (RemoteException e) {
                        Logger.error(tag, "fail to deliver message", e);
                    }
                }
                pendingMessages.clear();
                pendingCached.clear();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clearing listener while bound stays true makes pushMessage() queue new messages
            // until the service reconnects or the scheduled unbind runs.
            listener = null;
        }

    }
}
