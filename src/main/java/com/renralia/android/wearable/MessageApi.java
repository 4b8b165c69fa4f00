/*
 * Declares the contract for sending byte payloads to a node and for registering listeners that
 * receive incoming messages. Every operation takes an HllApiClient and returns a PendingResult, so
 * results arrive asynchronously: sendMessage yields a SendMessageResult carrying a request id, and
 * listener changes yield a Status.
 */
package com.renralia.android.wearable;

import com.renralia.android.common.api.HllApiClient;
import com.renralia.android.common.api.PendingResult;
import com.renralia.android.common.api.Result;
import com.renralia.android.common.api.Status;

/**
 * HLL 信息消息 API
 *
 */
public interface MessageApi {


    /**
     * 处理信息事件的监听器
     *
     */
    public static interface MessageListener {


        /**
         * Called with each incoming MessageEvent for a listener registered through addListener.
         */
        void onMessageReceived(MessageEvent messageEvent);
    }

    /**
     * 信息发送请求的操作结果.
     *
     */
    public static interface SendMessageResult extends Result {

        /**
         * 标识发送的消息的标识.
         */
        public int getRequestId();
    }

    /**
     * 将消息发送到指定为 nodeId 的节点.
     * @param HllApiClient HLL Apiclient 连接。
     * @param nodeId 接收消息的目标节点ID。
     * @param path 识别消息目的地的字符串值。
     * @param data 发送到接收方的数据。
     * @return 发送结果
     */
    public PendingResult<SendMessageResult> sendMessage(HllApiClient HllApiClient,
                                                        String nodeId, String path, byte[] data);

    /**
     * 添加接收消息事件的监听器。
     * @param HllApiClient HLL Apiclient 连接。
     * @param listener 接收消息事件的监听器。
     * @return 操作状态
     *
     */
    public PendingResult<Status> addListener(HllApiClient HllApiClient, MessageListener listener);

    /**
     * Undoes addListener for the given listener and reports the outcome as a Status.
     */
    public PendingResult<Status> removeListener(HllApiClient HllApiClient, MessageListener listener);




}
