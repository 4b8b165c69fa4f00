/*
 * Answers the node queries of the Wearable API by wrapping each one in an ApiCall that runs
 * against the WearableClient connection. Each call completes when the service replies through a
 * WearableClient.Callbacks. Both connected-node queries send the same getConnectedNodes request
 * and share NodesResult. That result holds the full list for getConnectedNodes, and for
 * getConnectedNode it exposes the first entry paired with the peer address read in process when
 * the reply arrives. Listener calls build a ListenerRegistration on the client's looper, and the
 * local node query is handed to the single LocalNodeApi held by this object.
 */
package com.renralia.android.wearable.internal;

import android.os.RemoteException;

import com.renralia.android.common.api.HllApiClient;
import com.renralia.android.common.api.PendingResult;
import com.renralia.android.common.api.Result;
import com.renralia.android.common.api.Status;
import com.renralia.android.common.internal.call.ApiCall;
import com.renralia.android.wearable.Node;
import com.renralia.android.wearable.NodeApi;
import com.renralia.android.wearable.Wearable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The Node API: the connected peer nodes, the local node, and listeners of peers connecting and
 * disconnecting. It also gives the connected peer with its Bluetooth address.
 */
public class NodeApiImpl implements NodeApi {

    private final LocalNodeApi localNodeApi = new LocalNodeApi();

    public interface GetConnectedNodeResult extends Result {

        /**
         * The first connected peer; null when none is connected or the call failed.
         */
        ConnectedNode getNode();
    }

    /**
     * A connected peer node and its Bluetooth address.
     */
    public static class ConnectedNode implements Node {

        private final Node node;
        private final String address;

        /**
         * Package-private, so only this package pairs a node with an address; id, name and nearby
         * are read from the wrapped node on every call rather than copied.
         */
        ConnectedNode(Node node, String address) {
            this.node = node;
            this.address = address;
        }

        @Override
        public String getId() {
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
         * Null when the link does not know it.
         */
        public String getAddress() {
            return address;
        }
    }

    @Override
    public PendingResult<GetConnectedNodesResult> getConnectedNodes(HllApiClient client) {
        return client.setResult(new ApiCall<GetConnectedNodesResult, WearableClient>(Wearable.CLIENT_KEY, client) {
            @Override
            protected void run(WearableClient connection) throws RemoteException {
                // Only onNodes is overridden; any other answer the service sends falls through to
                // Callbacks, which fails this call with that status.
                connection.getConnectedNodes(new WearableClient.Callbacks(this) {
                    @Override
                    public void onNodes(Status status, List<NodeHolder> nodes) {
                        complete(new NodesResult(status, nodes, null));
                    }
                });
            }

            @Override
            protected GetConnectedNodesResult createFailedResult(Status status) {
                // A failed call yields an empty node list, not null, because NodesResult maps a
                // null list to an empty one.
                return new NodesResult(status, null, null);
            }
        });
    }

    /**
     * The first connected peer, with the address the link has for it.
     */
    public PendingResult<GetConnectedNodeResult> getConnectedNode(HllApiClient client) {
        return client.setResult(new ApiCall<GetConnectedNodeResult, WearableClient>(Wearable.CLIENT_KEY, client) {
            @Override
            protected void run(final WearableClient connection) throws RemoteException {
                connection.getConnectedNodes(new WearableClient.Callbacks(this) {
                    @Override
                    public void onNodes(Status status, List<NodeHolder> nodes) {
                        // The address is taken at reply time from the in-process ChannelHandler
                        // through getPeerAddress, so it reflects the link as it stands then, and
                        // it is null when no handler exists.
                        complete(new NodesResult(status, nodes, connection.getPeerAddress()));
                    }
                });
            }

            @Override
            protected GetConnectedNodeResult createFailedResult(Status status) {
                // With no nodes, getNode on this result returns null.
                return new NodesResult(status, null, null);
            }
        });
    }

    @Override
    public PendingResult<Status> addListener(HllApiClient client, NodeListener listener) {
        // A fresh registration is built per call, bound to the client's looper; WearableClient
        // keeps the added instance so that a later removal can find it.
        return new ListenerRegistration(client.getLooper(), listener).add(client);
    }

    @Override
    public PendingResult<Status> removeListener(HllApiClient client, NodeListener listener) {
        // This new registration only serves as a lookup key; WearableClient.removeListener looks
        // up and sends the instance stored when the listener was added.
        return new ListenerRegistration(client.getLooper(), listener).remove(client);
    }

    /**
     * The local node; the result is a {@link LocalNodeApi.LocalNodeResult}.
     */
    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public PendingResult<GetLocalNodeResult> getLocalNode(HllApiClient client) {
        // A LocalNodeResult is a GetLocalNodeResult, so the pending result serves as one.
        return (PendingResult) localNodeApi.getLocalNode(client);
    }

    /**
     * The connected peers; as a GetConnectedNodeResult, the first of them.
     */
    private static class NodesResult implements GetConnectedNodesResult, GetConnectedNodeResult {

        private final Status status;
        private final List<Node> nodes;
        private final String address;

        NodesResult(Status status, List<NodeHolder> nodes, String address) {
            this.status = status;
            // The copy widens List<NodeHolder> to List<Node> and detaches the result from the list
            // the binder produced. A null list, which the stub reads back when the sender wrote
            // none, or a failed call gives an immutable empty list.
            this.nodes = nodes == null ? Collections.<Node>emptyList() : new ArrayList<Node>(nodes);
            this.address = address;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        @Override
        public List<Node> getNodes() {
            return nodes;
        }

        @Override
        public ConnectedNode getNode() {
            // A new ConnectedNode is built on every call. For example, nodes [A, B] with address X
            // give A paired with X, and an empty list gives null.
            return nodes.isEmpty() ? null : new ConnectedNode(nodes.get(0), address);
        }
    }
}
