/*
 * Declares the client contract and its builder. The builder gathers APIs, connection callbacks and
 * failure listeners into insertion-ordered sets. It hands them, with a handler on the main looper,
 * to HllApiClientProxy, which supplies the implementation. Callers connect the client, pass it
 * into API calls that go through setResult, and learn about the connection through the registered
 * callbacks and listeners.
 */
package com.renralia.android.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.renralia.android.common.ConnectionResult;
import com.renralia.android.common.internal.adapter.HllApiClientProxy;
import com.renralia.android.common.internal.call.ApiCall;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Entry point of the data layer API: a client built with the APIs it uses, connected once, then
 * passed to every call (Wearable.DataApi, MessageApi, NodeApi...). Calls made before the client is
 * connected wait for the connection.
 */
public interface HllApiClient {

    /**
     * Runs the call on its API's connection, or queues it until that connection is up. Returns the
     * call itself, which is the PendingResult of the caller.
     */
    <A extends Api.Connection, T extends ApiCall<? extends Result, A>> T setResult(T apiCall);

    /**
     * Connects and waits for the outcome. Must not be called on the main thread.
     */
    ConnectionResult blockingConnect();

    /**
     * Waits at most the given time. In MmsApiClient the result has code 0 when connected, the
     * failing connection's result on failure, and 14 or 15 on timeout or interrupt.
     */
    ConnectionResult blockingConnect(long timeout, TimeUnit unit);

    void connect();

    void disconnect();

    /**
     * In MmsApiClient this is disconnect followed by connect. Calls still waiting for a connection
     * are therefore failed, not carried into the new attempt.
     */
    void reconnect();

    /**
     * The looper result callbacks, listeners and connection callbacks run on.
     */
    Looper getLooper();

    boolean isConnected();

    boolean isConnecting();

    void registerConnectionCallbacks(ConnectionCallbacks callbacks);

    void unregisterConnectionCallbacks(ConnectionCallbacks callbacks);

    void registerConnectionFailedListener(OnConnectionFailedListener listener);

    void unregisterConnectionFailedListener(OnConnectionFailedListener listener);

    interface ConnectionCallbacks {

        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    interface OnConnectionFailedListener {

        void onConnectionFailed(ConnectionResult result);
    }

    /**
     * Collects the APIs and callbacks of a client. The client reports on the main looper.
     */
    final class Builder {

        private final Context context;
        /**
         * LinkedHashSet keeps the order APIs were added in and drops an API added twice. Api does
         * not override equals, so only the same instance counts as a duplicate.
         */
        private final Set<Api> apis = new LinkedHashSet<Api>();
        /**
         * Callbacks and listeners are deduplicated the same way, so adding one object twice still
         * registers it only once.
         */
        private final Set<ConnectionCallbacks> callbacks = new LinkedHashSet<ConnectionCallbacks>();
        private final Set<OnConnectionFailedListener> listeners = new LinkedHashSet<OnConnectionFailedListener>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addApi(Api api) {
            apis.add(api);
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            this.callbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            listeners.add(listener);
            return this;
        }

        /**
         * Every call creates a separate client with its own handler on the application's main
         * looper, which is where its callbacks are delivered.
         */
        public HllApiClient build() {
            return new HllApiClientProxy(context, apis, callbacks, listeners,
                    new Handler(context.getMainLooper()));
        }
    }
}
