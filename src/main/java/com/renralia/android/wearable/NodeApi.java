/*
 * Describes queries for the local node and for the currently connected nodes, and registration of
 * a NodeListener for connect and disconnect callbacks. Each call takes an HllApiClient and returns
 * a PendingResult whose Result carries the answer: a Node list for connected nodes, a single Node
 * for the local one, or a Status for listener changes.
 */
package com.renralia.android.wearable;

import com.renralia.android.common.api.HllApiClient;
import com.renralia.android.common.api.PendingResult;
import com.renralia.android.common.api.Result;
import com.renralia.android.common.api.Status;

import java.util.List;

/**
 * API 检索有关已连接节点信息，并可设置节点变化的监听器
 *
 */
public interface NodeApi {

    /**
     * 已知连接的节点列表的返回值。
     */
    public static interface GetConnectedNodesResult extends Result {

        /**
         * 返回已知连接的节点列表。
         */
        public List<Node> getNodes();
    }
    /**
     * 获取本地节点的本地节点结果的返回值。
     */
    public static interface GetLocalNodeResult extends Result {

        /**
         *返回本地节点相关信息
         */
        public Node getNode();
    }

    /**
     * 节点连接和断开的监听器。
     */
    public static interface NodeListener {


        /**
         * Called when a peer Node becomes connected; it is paired with onPeerDisconnected on the
         * same listener.
         */
        void onPeerConnected(Node node);

        /**
         * 指示已连接节点的已断开的连接。
         */
        void onPeerDisconnected(Node node);
    }

    /**
     * 检索连接的节点。
     * @param HllApiclient HLL Apiclient 连接。
     * @return 包含已知连接的节点的结果。
     */
    PendingResult<GetConnectedNodesResult> getConnectedNodes(HllApiClient HllApiclient);

    /**
     * 添加节点变化的监听器。
     * @param HllApiclient HLL Apiclient 连接。
     * @param listener 接收节点连接和断开回调的监听器。
     * @return 操作状态
     */
    PendingResult<Status> addListener(HllApiClient HllApiclient, NodeListener listener);

    /**
     * Unregisters a listener given to addListener and reports the outcome as a Status.
     */
    PendingResult<Status> removeListener(HllApiClient HllApiclient, NodeListener listener);

    /**
     * 获取本地节点。
     * @param HllApiclient HLL Apiclient 连接。
     * @return 包含本地节点的结果。
     */
    PendingResult<GetLocalNodeResult> getLocalNode(HllApiClient HllApiclient);
}
