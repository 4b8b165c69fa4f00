/*
 * Receives Play services peer events, converts each Node with ApiAdapter.toHllNode and forwards it
 * to the wrapped hll node listener after logging under the HllApiManager tag.
 */
package com.renralia.android.common.internal.wrappers;

import com.google.android.gms.wearable.Node;
import com.renralia.android.common.internal.adapter.ApiAdapter;
import com.renralia.android.wearable.NodeApi;
import com.renralia.log.Logger;

/**
 * Takes peer events in their Play services form (as WearableListenerService gets them) and passes
 * them on to an hll node listener. Play services 17 has no NodeApi.NodeListener to implement.
 */
public class NodeListenerAdapter {
    /**
     * Must not be null: every method, hashCode and equals included, dereferences it.
     */
    private NodeApi.NodeListener listener;

    public NodeListenerAdapter(NodeApi.NodeListener listener) {
        this.listener = listener;
    }

    public void onPeerConnected(Node node) {
        Logger.log("HllApiManager", "NodeListenerAdapter#onPeerConnected()");
        // The node is converted on every event, so the listener always gets an hll Node, never the
        // Play services one.
        listener.onPeerConnected(ApiAdapter.toHllNode(node));
    }

    public void onPeerDisconnected(Node node) {
        Logger.log("HllApiManager", "NodeListenerAdapter#onPeerDisconnected()");
        listener.onPeerDisconnected(ApiAdapter.toHllNode(node));
    }

    /**
     * Hash and equality follow the wrapped listener, so a new adapter around the same listener
     * matches earlier ones.
     */
    @Override
    public int hashCode() {
        return listener.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NodeListenerAdapter && listener.equals(((NodeListenerAdapter) o).listener);
    }
}
