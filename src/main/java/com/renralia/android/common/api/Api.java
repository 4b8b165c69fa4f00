/*
 * Pairs a connection builder with a key for the same connection type. Both are stored as
 * wildcards, but the constructor's shared type parameter keeps them matched. A client uses the
 * builder to create and order connections, and uses the key to find the connection a call belongs
 * to.
 */
package com.renralia.android.common.api;

import android.content.Context;
import android.os.Looper;

/**
 * One API an {@link HllApiClient} can be built with (Wearable.API, LocationApi.API): the builder
 * of its connection and the key its calls are routed by.
 */
public final class Api {

    private final Builder<?> builder;
    private final Key<?> key;

    /**
     * Because builder and key share C, the compiler rejects a builder and a key made for different
     * connection types.
     */
    public <C extends Connection> Api(Builder<C> builder, Key<C> key) {
        this.builder = builder;
        this.key = key;
    }

    public Builder<?> getBuilder() {
        return builder;
    }

    public Key<?> getKey() {
        return key;
    }

    /**
     * Identifies the connection of an API within a client. Keys compare by identity.
     */
    public static final class Key<C extends Connection> {
    }

    /**
     * Creates the connection of an API for a client.
     */
    public abstract static class Builder<C extends Connection> {

        /**
         * MmsApiClient calls this once per added API, passing one listener as both callbacks and
         * failure listener. That listener is the only way the connection reports its state back.
         */
        public abstract Connection build(Context context, Looper looper,
                                         HllApiClient.ConnectionCallbacks callbacks,
                                         HllApiClient.OnConnectionFailedListener listener);

        /**
         * Connections of higher priority are connected first.
         */
        public abstract int getPriority();
    }

    /**
     * The link of one API to its service. It reports to the callbacks it was built with: onConnected
     * once usable, onConnectionSuspended when the service goes away, onConnectionFailed when it
     * cannot be reached.
     */
    public interface Connection {

        void connect();

        void disconnect();

        boolean isConnected();
    }
}
