/*
 * Implements one API connection as a two-step handshake. It binds the service, then calls the
 * broker that the service's onBind returns, passing an Answer callback. Only the Answer marks the
 * connection as connected and hands the service binder to the subclass through setService. Each
 * bind attempt gets its own Binding, and every event first checks that its Binding is still the
 * current one, so late events of an abandoned attempt are dropped. Subclasses decide which broker
 * method to call and keep or clear the binder.
 */
package com.renralia.android.common.internal;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.renralia.android.common.ConnectionResult;
import com.renralia.android.common.api.Api;
import com.renralia.android.common.api.HllApiClient;

/**
 * Connection to one of the app's own services (WearableService, LocationService): binds the
 * service, asks its broker for the binder serving this package, and reports to the client's
 * callbacks. While the binding lasts, a restarted service is brokered again.
 */
public abstract class BrokeredConnection implements Api.Connection {

    /** Version sent to the brokers; they do not check it. */
    protected static final int CLIENT_VERSION = 1;

    /** Cause given to onConnectionSuspended when the service went away, as in Play services. */
    private static final int CAUSE_SERVICE_DISCONNECTED = 1;

    /** ConnectionResult code of a failed bind or a broker answer without a binder. */
    private static final int INTERNAL_ERROR = 8;

    /**
     * Uses the application context when there is one, so the binding is not tied to a
     * shorter-lived context such as an Activity.
     */
    private final Context context;
    private final Class<? extends Service> serviceClass;
    private final HllApiClient.ConnectionCallbacks callbacks;
    private final HllApiClient.OnConnectionFailedListener failedListener;

    // The binding in force; null when not bound. Answers for any other binding are ignored.
    private Binding binding;
    /**
     * Volatile because service callbacks write it and isConnected reads it from any thread without
     * locking.
     */
    private volatile boolean connected;

    protected BrokeredConnection(Context context, Class<? extends Service> serviceClass,
                                 HllApiClient.ConnectionCallbacks callbacks,
                                 HllApiClient.OnConnectionFailedListener failedListener) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.serviceClass = serviceClass;
        this.callbacks = callbacks;
        this.failedListener = failedListener;
    }

    /**
     * Asks the broker for this package's service; the broker answers through the callback.
     */
    protected abstract void broker(MmsServiceBroker2 broker, MmsCallback callback, String packageName)
            throws RemoteException;

    /**
     * Takes the brokered binder, or null when the service is gone.
     */
    protected abstract void setService(IBinder binder);

    @Override
    public void connect() {
        Binding newBinding = new Binding();
        synchronized (this) {
            // A connect while any binding exists, even one still waiting for the broker's answer,
            // does nothing; disconnect first to start over.
            if (binding != null) {
                return;
            }
            binding = newBinding;
        }
        // bindService runs outside the lock. If it returns false no callback will follow, so fail
        // clears the binding and reports code 8 directly.
        if (!context.bindService(new Intent(context, serviceClass), newBinding, Context.BIND_AUTO_CREATE)) {
            fail(newBinding, INTERNAL_ERROR);
        }
    }

    @Override
    public void disconnect() {
        Binding old;
        // The binding is cleared under the lock first, so any callback of the old binding that
        // arrives afterwards fails its isCurrent check and returns.
        synchronized (this) {
            old = binding;
            binding = null;
        }
        connected = false;
        // The subclass drops its binder even if nothing was bound, and isConnected is already
        // false before the unbind.
        setService(null);
        if (old != null) {
            context.unbindService(old);
        }
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    private synchronized boolean isCurrent(Binding b) {
        return binding == b;
    }

    private void fail(Binding b, int code) {
        synchronized (this) {
            // Only the current binding can fail. A stale one returns without unbinding or
            // reporting, so each attempt reports at most one failure.
            if (binding != b) {
                return;
            }
            binding = null;
        }
        connected = false;
        setService(null);
        // Unbinds the attempt, so the service is not left bound after a failure.
        context.unbindService(b);
        // Called directly on the thread that found the failure; MmsApiClient reposts it to its
        // handler.
        failedListener.onConnectionFailed(new ConnectionResult(code, null));
    }

    private class Binding implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Events of a binding that disconnect or fail has replaced or cleared are ignored.
            if (!isCurrent(this)) {
                return;
            }
            MmsServiceBroker2 broker = MmsServiceBroker2.MmsServiceBrokerStub.asInterface(binder);
            // asInterface returns null only for a null binder, which is treated like a failed
            // bind.
            if (broker == null) {
                fail(this, INTERNAL_ERROR);
                return;
            }
            try {
                // The broker's reply comes later through Answer, not as a return value, and Answer
                // is tied to this binding.
                broker(broker, new Answer(this), context.getPackageName());
            } catch (RemoteException e) {
                fail(this, INTERNAL_ERROR);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The binding is not cleared here, which lets a later onServiceConnected of the same
            // binding pass isCurrent.
            if (!isCurrent(this)) {
                return;
            }
            connected = false;
            setService(null);
            // Reported as a suspension, not a failure, because the binding stays in place.
            callbacks.onConnectionSuspended(CAUSE_SERVICE_DISCONNECTED);
        }
    }

    /**
     * The broker's answer: code 0 and the service binder, or an error code.
     */
    private class Answer extends MmsCallback.Stub {

        /**
         * Ties the answer to the attempt it was sent for, so an answer that arrives after a
         * disconnect or a new connect is dropped.
         */
        private final Binding binding;

        Answer(Binding binding) {
            this.binding = binding;
        }

        @Override
        public void onCallback(int code, IBinder binder, Bundle extras) {
            if (!isCurrent(binding)) {
                return;
            }
            // Example: code 0 with a null binder is reported as code 8, and code 13 is reported as
            // 13.
            if (code != 0 || binder == null) {
                fail(binding, code != 0 ? code : INTERNAL_ERROR);
                return;
            }
            // The binder is set before connected becomes true, so anyone who sees isConnected
            // return true finds the service already in place.
            setService(binder);
            connected = true;
            // Runs on the thread that delivered the answer; the extras become the connection hint.
            callbacks.onConnected(extras);
        }
    }
}
