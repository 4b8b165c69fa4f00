/*
 * Serializable holder for a match between a source id and a target id, built through the static
 * factories from either a match request or a match result message.
 */
package com.renralia.mqtt.client.model;

import com.renralia.mqtt.messaging.data.Topic;

import java.io.Serializable;

public class MatchModel implements Serializable {

    /**
     * True only when built from a result that reported success; a model built from a request
     * always leaves it false.
     */
    private boolean succ;

    private boolean forConn;

    private String sourceId;

    private String targetId;


    /**
     * Copies all four fields from the result message; null input gives null rather than an empty
     * model.
     */
    public static MatchModel fromMatchResult(Topic.MatchResultMessage matchResultMessage) {
        if (matchResultMessage == null) return null;
        MatchModel model = new MatchModel();
        model.setForConn(matchResultMessage.getIsForConn());
        model.setSucc(matchResultMessage.getIsSucc());
        model.setSourceId(matchResultMessage.getSourceId());
        model.setTargetId(matchResultMessage.getTargetId());
        return model;
    }

    public static MatchModel fromMatchMessage(Topic.MatchMessage matchMessage) {
        if (matchMessage == null) return null;
        MatchModel model = new MatchModel();
        model.setForConn(matchMessage.getIsForConn());
        // No outcome is read from the request message, so a model built from it always has succ
        // false.
        model.setSucc(false);
        model.setSourceId(matchMessage.getSourceId());
        model.setTargetId(matchMessage.getTargetId());
        return model;
    }

    public boolean isSucc() {
        return succ;
    }

    public void setSucc(boolean succ) {
        this.succ = succ;
    }

    public boolean isForConn() {
        return forConn;
    }

    public void setForConn(boolean forConn) {
        this.forConn = forConn;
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
}
