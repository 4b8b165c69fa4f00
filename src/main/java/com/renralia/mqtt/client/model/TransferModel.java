/*
 * Serializable holder for a message moved from a source id to a target id, together with its raw
 * payload bytes.
 */
package com.renralia.mqtt.client.model;

import com.renralia.mqtt.messaging.data.Topic;

import java.io.Serializable;

/**
 * 转移消息
 */

public class TransferModel implements Serializable {
    private String sourceId;

    private String targetId;

    private byte[] data;

    /**
     * Overwrites all three fields from the message; msg and its payload must be non-null, and data
     * receives the payload as a byte array.
     */
    public void decode(Topic.TransferMessage msg) {
        this.sourceId = msg.getSourceId();
        this.targetId = msg.getTargetId();
        this.data = msg.getPayload().toByteArray();
    }


    public String getSourceId() {
        return sourceId;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public String getTargetId() {
        return targetId;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
