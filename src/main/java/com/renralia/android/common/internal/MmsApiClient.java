/*
 * Coordinates several API connections behind one client. The constructor sorts the APIs by builder
 * priority, highest first, and builds one connection per key. Each connection gets a
 * ConnectionListener as both its callbacks and its failure listener, and connect and disconnect
 * walk the connections in that order. setResult routes a call by its key: it fails at once for an
 * unknown or failed key, queues the call while the connection is down, and otherwise runs it on
 * the caller's thread. ConnectionListener drains the queue when a connection comes up or fails,
 * and wakes blockingConnect through this object's monitor.
 */
package com.renralia.android.common.internal;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.renralia.android.common.ConnectionResult;
import com.renralia.android.common.api.Api;
import com.renralia.android.common.api.HllApiClient;
import com.renralia.android.common.api.Result;
import com.renralia.android.common.api.Status;
import com.renralia.android.common.internal.call.ApiCall;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;

/**
 * The client of the app's own data layer (the MMS group). It builds the connection of each API,
 * connects them, and runs each call on its API's connection; a call made while that connection is
 * not up waits in a queue until it is, and fails with status 8 if it fails or the client
 * disconnects. The client counts as connected once every connection is; the connection callbacks
 * are called on the handler's looper.
 */
public class MmsApiClient implements HllApiClient {

    /** ConnectionResult codes of blockingConnect, as in Play services. */
    private static final int TIMEOUT = 14;
    private static final int INTERRUPTED = 15;

    /**
     * Every callback and listener notification is posted here, so it runs on this handler's
     * looper.
     */
    private final Handler handler;
    private final Set<ConnectionCallbacks> callbacks;
    private final Set<OnConnectionFailedListener> listeners;
    /**
     * Filled only in the constructor and read without locking after that. LinkedHashMap keeps the
     * priority order.
     */
    private final Map<Api.Key<?>, Api.Connection> connections = new LinkedHashMap<Api.Key<?>, Api.Connection>();

    // Guarded by this: calls waiting for their connection, keys whose connection failed since the
    // last connect(), the last failure, and whether a connect() is in progress.
    private final List<ApiCall<?, ?>> pending = new ArrayList<ApiCall<?, ?>>();
    private final Set<Api.Key<?>> failed = new HashSet<Api.Key<?>>();
    private ConnectionResult failure;
    private boolean connecting;

    public MmsApiClient(Context context, Set<Api> apis, Set<ConnectionCallbacks> callbacks,
                        Set<OnConnectionFailedListener> listeners, Handler handler) {
        this.handler = handler;
        // Copy-on-write sets, so callbacks can be registered or removed while a posted
        // notification loop iterates them.
        this.callbacks = new CopyOnWriteArraySet<ConnectionCallbacks>(callbacks);
        this.listeners = new CopyOnWriteArraySet<OnConnectionFailedListener>(listeners);

        List<Api> ordered = new ArrayList<Api>(apis);
        Collections.sort(ordered, new Comparator<Api>() {
            @Override
            public int compare(Api a, Api b) {
                // The arguments are reversed to sort in descending order: priorities 1 and 5 give
                // the order 5, 1. Collections.sort is stable, so equal priorities keep the order
                // they were added in.
                return Integer.compare(b.getBuilder().getPriority(), a.getBuilder().getPriority());
            }
        });
        for (Api api : ordered) {
            // One listener per key lets each connection's events be matched to its own queued
            // calls.
            ConnectionListener listener = new ConnectionListener(api.getKey());
            connections.put(api.getKey(),
                    api.getBuilder().build(context, handler.getLooper(), listener, listener));
        }
    }

    @Override
    public <A extends Api.Connection, T extends ApiCall<? extends Result, A>> T setResult(T apiCall) {
        Api.Connection connection = connections.get(apiCall.getKey());
        // An API not added through the builder has no connection, so its call fails with status 8
        // instead of waiting forever.
        if (connection == null) {
            apiCall.fail(new Status(ApiCall.INTERNAL_ERROR, "API not added to this client", null));
            return apiCall;
        }
        synchronized (this) {
            // After a connection fails, calls on its key fail at once until the next connect
            // clears the set.
            if (failed.contains(apiCall.getKey())) {
                apiCall.fail(new Status(ApiCall.INTERNAL_ERROR, "connection failed", null));
                return apiCall;
            }
            // The check and the queueing happen under the same lock the listener drains the queue
            // under. With a connection that sets isConnected before calling onConnected, a call
            // either sees the connection up or is queued before the drain.
            if (!connection.isConnected()) {
                pending.add(apiCall);
                return apiCall;
            }
        }
        // Runs outside the lock, so executing the call does not hold up other callers or the
        // listener.
        apiCall.execute(connection);
        return apiCall;
    }

    @Override
    public ConnectionResult blockingConnect() {
        // Long.MAX_VALUE nanoseconds is about 292 years, which in practice means waiting with no
        // limit.
        return blockingConnect(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
    }

    @Override
    public ConnectionResult blockingConnect(long timeout, TimeUnit unit) {
        connect();
        // The sum can overflow, but deadline minus nanoTime wraps back, so the time left still
        // counts down correctly.
        long deadline = System.nanoTime() + unit.toNanos(timeout);
        synchronized (this) {
            // The loop re-checks after every wake, covering spurious wakeups. The listener calls
            // notifyAll when all connections are up or when one fails.
            while (!isConnected() && failure == null) {
                long left = deadline - System.nanoTime();
                if (left <= 0) {
                    return new ConnectionResult(TIMEOUT, null);
                }
                try {
                    // timedWait releases this monitor while it waits, so the listener can take the
                    // monitor and notify.
                    TimeUnit.NANOSECONDS.timedWait(this, left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return new ConnectionResult(INTERRUPTED, null);
                }
            }
            // A failure of any one connection ends the wait with that connection's result.
            // Example: with two APIs where the second fails with code 8, the result has code 8.
            return failure != null ? failure : new ConnectionResult(0, null);
        }
    }

    @Override
    public void connect() {
        synchronized (this) {
            // Clears the previous attempt's failures, so calls on those keys queue again instead
            // of failing.
            failed.clear();
            failure = null;
            // Stays false if everything is already connected, because then no onConnected with all
            // connections up may follow to reset it.
            connecting = !isConnected();
        }
        for (Api.Connection connection : connections.values()) {
            // For a BrokeredConnection, connect does nothing while a binding exists, so calling
            // connect twice does not bind twice.
            connection.connect();
        }
    }

    @Override
    public void disconnect() {
        for (Api.Connection connection : connections.values()) {
            // With BrokeredConnection, the binding is cleared here, so late callbacks of this
            // attempt are ignored and the calls copied below are not also run.
            connection.disconnect();
        }
        List<ApiCall<?, ?>> dropped;
        synchronized (this) {
            connecting = false;
            dropped = new ArrayList<ApiCall<?, ?>>(pending);
            pending.clear();
        }
        // The calls are failed outside the lock, so whatever fail does runs without this client's
        // monitor held.
        for (ApiCall<?, ?> call : dropped) {
            call.fail(new Status(ApiCall.INTERNAL_ERROR, "client disconnected", null));
        }
    }

    @Override
    public void reconnect() {
        disconnect();
        connect();
    }

    @Override
    public Looper getLooper() {
        return handler.getLooper();
    }

    @Override
    public boolean isConnected() {
        for (Api.Connection connection : connections.values()) {
            if (!connection.isConnected()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public synchronized boolean isConnecting() {
        return connecting;
    }

    @Override
    public void registerConnectionCallbacks(ConnectionCallbacks callbacks) {
        this.callbacks.add(callbacks);
    }

    @Override
    public void unregisterConnectionCallbacks(ConnectionCallbacks callbacks) {
        this.callbacks.remove(callbacks);
    }

    @Override
    public void registerConnectionFailedListener(OnConnectionFailedListener listener) {
        listeners.add(listener);
    }

    @Override
    public void unregisterConnectionFailedListener(OnConnectionFailedListener listener) {
        listeners.remove(listener);
    }

    /**
     * Removes and returns the queued calls of one key.
     */
    private List<ApiCall<?, ?>> takePending(Api.Key<?> key) {
        // Callers hold the client's monitor, because pending is guarded by it.
        List<ApiCall<?, ?>> taken = new ArrayList<ApiCall<?, ?>>();
        for (Iterator<ApiCall<?, ?>> it = pending.iterator(); it.hasNext(); ) {
            ApiCall<?, ?> call = it.next();
            // Keys are compared by identity, which matches Api.Key having no equals.
            if (call.getKey() == key) {
                taken.add(call);
                it.remove();
            }
        }
        return taken;
    }

    /**
     * Hears one connection and passes its events on to the client.
     */
    private class ConnectionListener implements ConnectionCallbacks, OnConnectionFailedListener {

        private final Api.Key<?> key;

        ConnectionListener(Api.Key<?> key) {
            this.key = key;
        }

        @Override
        public void onConnected(final Bundle connectionHint) {
            // Drains this key's calls under the lock, then runs them outside it on the thread that
            // reported the connection.
            List<ApiCall<?, ?>> ready;
            boolean all;
            synchronized (MmsApiClient.this) {
                ready = takePending(key);
                // The client-level onConnected fires only when the last connection comes up. With
                // two APIs, the first connection's onConnected only runs its own queued calls.
                all = isConnected();
                if (all) {
                    connecting = false;
                    // Wakes blockingConnect, which then sees isConnected return true.
                    MmsApiClient.this.notifyAll();
                }
            }
            Api.Connection connection = connections.get(key);
            for (ApiCall<?, ?> call : ready) {
                call.execute(connection);
            }
            if (all) {
                // Posted, so client callbacks run on the handler's looper after the drained calls
                // have already been started.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (ConnectionCallbacks cb : callbacks) {
                            cb.onConnected(connectionHint);
                        }
                    }
                });
            }
        }

        @Override
        public void onConnectionSuspended(final int cause) {
            // The queue is left alone here. Later calls on this key queue again because the
            // connection now reports not connected.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (ConnectionCallbacks cb : callbacks) {
                        cb.onConnectionSuspended(cause);
                    }
                }
            });
        }

        @Override
        public void onConnectionFailed(final ConnectionResult result) {
            List<ApiCall<?, ?>> dropped;
            synchronized (MmsApiClient.this) {
                // The key is marked failed under the same lock setResult checks, so a call
                // arriving after this fails at once instead of queuing.
                failed.add(key);
                // A later failure replaces an earlier one; blockingConnect returns the latest.
                failure = result;
                connecting = false;
                dropped = takePending(key);
                // Wakes blockingConnect, which then returns this failure.
                MmsApiClient.this.notifyAll();
            }
            for (ApiCall<?, ?> call : dropped) {
                call.fail(new Status(ApiCall.INTERNAL_ERROR, "connection failed", null));
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (OnConnectionFailedListener listener : listeners) {
                        listener.onConnectionFailed(result);
                    }
                }
            });
        }
    }
}
