package com.renralia.android.wearable;

/**
 *代表一条消息的接口.
 * 由 {@link MessageApi.MessageListener} 接收。
 */
public interface MessageEvent {

    /**
     * 标识发送信息的标识。
     */
    int getRequestId();

    /**
     * 标识消息目的地的路径字符串。
     */
    String getPath();

    /**
     * 消息的有效负载。
     */
    byte[] getData();

    /**
     * 返回发送此消息的节点的节点ID。
     */
    String getSourceNodeId();
}
