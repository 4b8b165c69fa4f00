/*
 * Runs on its own looper, so all work on a PackageRecord happens in one thread in message order.
 * MSG_PROCESS and MSG_ATTACH_BINDER drain the record's queue into its service, and each complete
 * drain schedules MSG_UNBIND, which any later process call for that record cancels. boundRecords
 * tracks the records bound here, so shutdown can unbind them all, and stopped turns every later
 * message into a no-op.
 */
package com.renralia.android.wearable;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;

import com.renralia.android.wearable.event.WearableEvent;
import com.renralia.log.Logger;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Delivers the events queued on PackageRecords to the apps' BIND_LISTENER services: binds the
 * service of the record's package, hands it each queued event, and unbinds it once it has been idle
 * for a while. Messages carry the PackageRecord as obj: 1 process the record, 2 the service
 * connected (binder in the data Bundle under "binder"), 3 the service disconnected.
 */
public class EventHandler extends Handler {
    private static final String TAG = "EventHandler";
    private static final int MSG_PROCESS = 1;
    private static final int MSG_ATTACH_BINDER = 2;
    private static final int MSG_CLEAR_SERVICE = 3;
    /**
     * Sent only by this class, UNBIND_DELAY after a record's queue empties.
     */
    private static final int MSG_UNBIND = 4;
    /**
     * A listener service with nothing to deliver stays bound this long.
     */
    private static final long UNBIND_DELAY = 8000L;

    private final WearableService service;
    /**
     * A concurrent set and a volatile flag let shutdown, which may be called off the looper
     * thread, read and clear them while handleMessage runs.
     */
    private final Set<PackageRecord> boundRecords = Collections.newSetFromMap(new ConcurrentHashMap<PackageRecord, Boolean>());
    private volatile boolean stopped = false;

    public EventHandler(WearableService wearableService, Looper looper) {
        super(looper);
        service = wearableService;
    }

    /**
     * The record travels as obj, which handleMessage casts back, and what picks the branch.
     */
    public static Message buildMessage(EventHandler handler, PackageRecord record, int what) {
        return handler.obtainMessage(what, record);
    }

    /**
     * Unbinds every listener service still bound and stops the looper.
     */
    public void shutdown() {
        // Set first so that messages still queued are ignored and cannot rebind a service after
        // the unbind loop.
        stopped = true;
        for (PackageRecord record : boundRecords) {
            record.unbind(service);
        }
        boundRecords.clear();
        // quit drops pending messages, including scheduled unbinds.
        getLooper().quit();
    }

    @Override
    public void handleMessage(Message msg) {
        if (stopped) {
            return;
        }

        PackageRecord record = (PackageRecord) msg.obj;
        switch (msg.what) {
            case MSG_PROCESS:
                process(record);
                break;
            case MSG_ATTACH_BINDER:
                // The binder arrives wrapped in IBinderPacelable because Bundle data holds
                // Parcelables; the events queued while binding go out right after.
                IBinderPacelable binder = msg.getData().getParcelable("binder");
                record.attachBinder(binder.binder);
                process(record);
                break;
            case MSG_CLEAR_SERVICE:
                // The binding stays: the system connects again when the service restarts.
                record.clearService();
                break;
            case MSG_UNBIND:
                // Events that arrived during the delay keep the service bound, so it is not
                // dropped with work pending.
                if (record.peekRequest() == null) {
                    record.unbind(service);
                    boundRecords.remove(record);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Without a connected service the record is bound first, and its events go out once the
     * binder arrives. A package without a single listener service cannot receive them, so they are
     * dropped.
     */
    private void process(PackageRecord record) {
        // Only this record's pending unbind is removed (matched by obj), so activity on one
        // package does not keep others bound.
        removeMessages(MSG_UNBIND, record);
        if (record.getService() == null) {
            // A record already bound but not yet connected waits for MSG_ATTACH_BINDER, which
            // calls process again.
            if (!record.isBound()) {
                if (record.resolveService(service) && record.bind(service)) {
                    boundRecords.add(record);
                } else {
                    Logger.debug(TAG, "No listener service for " + record.getPackageName());
                    record.clearRequests();
                }
            }
            return;
        }

        WearableEvent evt;
        // An event is peeked before dispatch and removed after, so it leaves the queue only once
        // it was handed over or its listener threw.
        while ((evt = record.peekRequest()) != null) {
            try {
                evt.dispatch(record.getService());
            } catch (RemoteException e) {
                // The event stays queued for the next connection of the service.
                Logger.warn(TAG, "Fail to dispatch " + evt + " to " + record.getPackageName(), e);
                return;
            } catch (RuntimeException e) {
                // A listener's RuntimeException skips only that event; the loop goes on with the
                // next.
                Logger.warn(TAG, "Listener of " + record.getPackageName() + " failed on " + evt, e);
            }
            record.removeRequest();
        }
        // Reached only when the queue is empty; the service then stays bound for UNBIND_DELAY in
        // case more events come.
        sendMessageDelayed(obtainMessage(MSG_UNBIND, record), UNBIND_DELAY);
    }
}
