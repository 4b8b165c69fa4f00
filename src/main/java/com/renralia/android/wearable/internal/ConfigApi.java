/*
 * Sends two calls to the wearable service over a client connection: getConfig reads the current
 * connection configuration, and putConfig sends a new one. Each call wraps the service request in
 * an ApiCall that is registered with client.setResult. The callback passed to the service
 * completes the call, and createFailedResult supplies the result when the call cannot run.
 * setConfig is only a second name for putConfig.
 */
package com.renralia.android.wearable.internal;

import android.os.RemoteException;

import com.renralia.android.common.api.HllApiClient;
import com.renralia.android.common.api.PendingResult;
import com.renralia.android.common.api.Status;
import com.renralia.android.common.internal.call.ApiCall;
import com.renralia.android.wearable.Wearable;

/**
 * Reads and applies the connection configuration of the data layer: the role of this node and
 * the name and address of the peer to connect to.
 */
public class ConfigApi {

    /**
     * The configuration, under each name callers read it by.
     */
    public interface GetConfigResult extends DataApi.ConfigResult {

        /**
         * In ConfigResultImpl, this method and getConfiguration return the same field as
         * getConfig.
         */
        ConnectionConfiguration getConnectionConfiguration();

        ConnectionConfiguration getConfiguration();
    }

    public PendingResult<GetConfigResult> getConfig(HllApiClient client) {
        return client.setResult(new ApiCall<GetConfigResult, WearableClient>(Wearable.CLIENT_KEY, client) {
            @Override
            protected void run(WearableClient connection) throws RemoteException {
                connection.getConfig(new WearableClient.Callbacks(this) {
                    @Override
                    public void onConfig(Status status, ConnectionConfiguration config) {
                        // The service's status and configuration are passed on unchanged.
                        complete(new ConfigResultImpl(status, config));
                    }
                });
            }

            @Override
            protected GetConfigResult createFailedResult(Status status) {
                // When the call fails there is no configuration, so all three getters return null.
                return new ConfigResultImpl(status, null);
            }
        });
    }

    /**
     * Applies the configuration; the service stores it and starts the link for its role.
     */
    public PendingResult<Status> putConfig(HllApiClient client, final ConnectionConfiguration config) {
        return client.setResult(new ApiCall<Status, WearableClient>(Wearable.CLIENT_KEY, client) {
            @Override
            protected void run(WearableClient connection) throws RemoteException {
                // Unlike getConfig, no callback method is overridden here, because the result type
                // is just Status.
                connection.putConfig(new WearableClient.Callbacks(this), config);
            }

            @Override
            protected Status createFailedResult(Status status) {
                // The result type is Status, so the failure status itself is the result.
                return status;
            }
        });
    }

    /**
     * Same as {@link #putConfig}.
     */
    public PendingResult<Status> setConfig(HllApiClient client, ConnectionConfiguration config) {
        return putConfig(client, config);
    }

    /**
     * One config field backs all three getter names.
     */
    private static class ConfigResultImpl implements GetConfigResult {

        private final Status status;
        private final ConnectionConfiguration config;

        ConfigResultImpl(Status status, ConnectionConfiguration config) {
            this.status = status;
            this.config = config;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        @Override
        public ConnectionConfiguration getConfig() {
            return config;
        }

        @Override
        public ConnectionConfiguration getConnectionConfiguration() {
            return config;
        }

        @Override
        public ConnectionConfiguration getConfiguration() {
            return config;
        }
    }
}
