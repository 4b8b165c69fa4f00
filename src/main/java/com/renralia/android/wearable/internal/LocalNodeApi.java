/*
 * Asks the wearable service for the local node and adds whether the link to the peer is
 * connecting. run keeps its connection, so the callback can read isPeerConnecting when the node
 * arrives. The node and that flag are then wrapped in LocalNode, which forwards the Node methods
 * to the node from the service. When the call fails, the result has a null node.
 */
package com.renralia.android.wearable.internal;

import android.os.RemoteException;

import com.renralia.android.common.api.HllApiClient;
import com.renralia.android.common.api.PendingResult;
import com.renralia.android.common.api.Status;
import com.renralia.android.common.internal.call.ApiCall;
import com.renralia.android.wearable.Node;
import com.renralia.android.wearable.NodeApi;
import com.renralia.android.wearable.Wearable;

/**
 * Gives the local node together with the state of its link to the peer.
 */
public class LocalNodeApi {

    public interface LocalNodeResult extends NodeApi.GetLocalNodeResult {

        /**
         * The local node; null when the call failed or the node is unknown.
         */
        @Override
        LocalNode getNode();
    }

    /**
     * The local node, and whether its link to the peer is being connected.
     */
    public static class LocalNode implements Node {

        private final Node node;
        private final boolean connecting;

        /**
         * Package-private, so only getLocalNode creates these; node must be non-null because every
         * Node getter dereferences it.
         */
        LocalNode(Node node, boolean connecting) {
            this.node = node;
            this.connecting = connecting;
        }

        @Override
        public String getId() {
            // Each Node method forwards to the wrapped node.
            return node.getId();
        }

        @Override
        public String getDisplayName() {
            return node.getDisplayName();
        }

        @Override
        public boolean isNearby() {
            return node.isNearby();
        }

        /**
         * True while the link is enabled and no channel is connected yet.
         */
        public boolean isConnecting() {
            return connecting;
        }
    }

    public PendingResult<LocalNodeResult> getLocalNode(HllApiClient client) {
        return client.setResult(new ApiCall<LocalNodeResult, WearableClient>(Wearable.CLIENT_KEY, client) {
            @Override
            protected void run(final WearableClient connection) throws RemoteException {
                connection.getLocalNode(new WearableClient.Callbacks(this) {
                    @Override
                    public void onLocalNode(Status status, NodeHolder node) {
                        // isPeerConnecting is read when the reply arrives, not when the call was
                        // made, so it shows the link state at reply time. A null node gives a null
                        // LocalNode, and the service's status is still kept.
                        complete(new LocalNodeResultImpl(status, node == null ? null
                                : new LocalNode(node, connection.isPeerConnecting())));
                    }
                });
            }

            @Override
            protected LocalNodeResult createFailedResult(Status status) {
                // Used when the call cannot run; getNode then returns null.
                return new LocalNodeResultImpl(status, null);
            }
        });
    }

    private static class LocalNodeResultImpl implements LocalNodeResult {

        private final Status status;
        private final LocalNode node;

        LocalNodeResultImpl(Status status, LocalNode node) {
            this.status = status;
            this.node = node;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        @Override
        public LocalNode getNode() {
            return node;
        }
    }
}
