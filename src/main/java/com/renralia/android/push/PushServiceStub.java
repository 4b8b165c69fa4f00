/*
 * Per-app binder endpoint for push. Apps register PushListener binders, each kept in a map with
 * its own death recipient, and pushToListeners() sends every message to all of them. setAlias()
 * and unregister() forward to PushService under the service's own identity, using the package name
 * the broker passed in as pushName.
 */
package com.renralia.android.push;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import com.renralia.android.common.api.Status;
import com.renralia.android.push.aidl.PushCallback;
import com.renralia.android.push.aidl.PushListener;
import com.renralia.android.push.aidl.PushService2;
import com.renralia.log.Logger;

import java.util.concurrent.ConcurrentHashMap;

public class PushServiceStub extends PushService2.Stub {
    private PushService pushService;
    private String pushName;
    /**
     * Keyed by the listener's binder, so one listener registered twice maps to a single entry;
     * ListenerDeathRecipient removes the entry when the listener's process dies.
     */
    private final ConcurrentHashMap<IBinder, DeathRecipient> listeners = new ConcurrentHashMap<>();

    public PushServiceStub(String pushName, PushService service) {
        this.pushName = pushName;
        this.pushService = service;
    }

    public void pushToListeners(String message, boolean isCached) {
        // Iterating a ConcurrentHashMap key set does not throw ConcurrentModificationException, so
        // registrations or removals during a push do not abort it.
        for (final IBinder binder : listeners.keySet()) {
            try {
                Logger.debug("PushServiceStub", "Pushing to listener " + binder.getInterfaceDescriptor());
                PushListener listener = PushListener.Stub.asInterface(binder);
                listener.onMessage(message, isCached);

            } catch (RemoteException e) {
                // A failing listener is only logged; it stays registered and the remaining
                // listeners still get the message.
                Logger.debug("PushServiceStub", e.getMessage());
            }
        }
    }

    @Override
    public void register(PushCallback callback, PushListener listener) throws RemoteException {
        Logger.debug("PushServiceStub", "addListener called");
        // Clearing the calling identity makes the work below run as this process instead of as the
        // calling app.
        long token = Binder.clearCallingIdentity();
        try {
            IBinder binder = listener.asBinder();
            DeathRecipient recipient = new ListenerDeathRecipient(this, listener);
            // putIfAbsent makes a duplicate registration fail with status 4001 without linking a
            // second death recipient.
            if (listeners.putIfAbsent(binder, recipient) == null) {
                try {
                    Logger.debug("PushServiceStub", "addListener success");
                    binder.linkToDeath(recipient, 0);
                    callback.onStatusChanged(Status.ST_SUCCESS);
                } catch (RemoteException e) {
                    Logger.error("PushServiceStub", "addListener error for " + listener, e);
                    // linkToDeath throws when the binder is already dead, so the entry is removed
                    // again and status 13 is reported.
                    listeners.remove(binder);
                    callback.onStatusChanged(new Status(13));
                }
            } else {
                callback.onStatusChanged(new Status(4001));
            }
        } catch (Exception e) {
            Logger.error("PushServiceStub", "addListener error", e);
            callback.onStatusChanged(new Status(8));
        } finally {
            Binder.restoreCallingIdentity(token);
        }
    }

    @Override
    public void removeListener(PushCallback callback, PushListener listener) throws RemoteException {
        Logger.debug("PushServiceStub", "removeListener called");
        long token = Binder.clearCallingIdentity();
        try {
            IBinder binder = listener.asBinder();
            int status = 0;
            // Removing a listener that was never registered reports 4002 instead of 0.
            if (listeners.remove(binder) == null) {
                status = 4002;
            }
            callback.onStatusChanged(new Status(status));
        } catch (Exception e) {
            Logger.error("PushServiceStub", "removeListener error", e);
            callback.onStatusChanged(new Status(8));
        } finally {
            Binder.restoreCallingIdentity(token);
        }
    }

    @Override
    public void setAlias(PushCallback callback, String alias) throws RemoteException {
        long token = Binder.clearCallingIdentity();
        // Registers the alias for the package held in pushName; status 0 is reported once
        // registerApp() returns.
        pushService.registerApp(pushName, alias);
        callback.onStatusChanged(new Status(0));
        Binder.restoreCallingIdentity(token);
    }

    @Override
    public void unregister(PushCallback callback) throws RemoteException {
        long token = Binder.clearCallingIdentity();
        pushService.unregisterApp(pushName);
        callback.onStatusChanged(new Status(0));
        Binder.restoreCallingIdentity(token);
    }

    public ConcurrentHashMap<IBinder, IBinder.DeathRecipient> getListeners() {
        return listeners;
    }

}
