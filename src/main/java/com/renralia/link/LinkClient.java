/*
 * The state is the target id and the connected flag, read and changed only under the object's
 * lock; publishing and listener calls happen after the lock is released. Match traffic arrives
 * through MatchListener, peer data through one TransferListener per handler, and broker status
 * through StatusListener, all registered on the shared MqttService. The caller sets a target and
 * then calls connect. A broker reconnect repeats connect, and a broker drop marks the link lost.
 */
package com.renralia.link;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.renralia.log.Logger;
import com.renralia.messaging.TopicListener;
import com.renralia.mqtt.ConnectionListener;
import com.renralia.mqtt.MessageHandler;
import com.renralia.mqtt.MqttStatusListener;
import com.renralia.mqtt.client.model.MatchModel;
import com.renralia.mqtt.client.model.TransferModel;
import com.renralia.mqtt.client.service.MqttService;
import com.renralia.mqtt.messaging.data.Topic;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A point-to-point link between this client and one target client (phone and watch) over
 * MqttService. connect() sends a Topic.MatchMessage to the target under the tag "Link"; the target
 * accepts when it has no target or already has this one, and answers with a MatchResultMessage.
 * Once matched, send() relays bytes in TransferMessages under the caller's tag, and they reach the
 * peer's MessageHandlers of that tag. setTarget to another id unmatches (is_for_conn false).
 */
public class LinkClient {
    private static final String TAG = "LinkClient";
    public static final String MATCH_TAG = "Link";

    private final String id;
    private final String role;
    private final MqttService mqtt;
    private final List<ConnectionListener> connectionListeners = new CopyOnWriteArrayList<ConnectionListener>();
    /**
     * An empty string means no peer. It is never null, since setTarget maps null to empty.
     */
    private String target = "";
    /**
     * This is true only between a successful match, sent or received, and an unmatch, a target
     * change or a broker drop.
     */
    private boolean connected = false;

    public LinkClient(String id, String role, MqttService mqtt) {
        this.id = id;
        this.role = role;
        this.mqtt = mqtt;
        // The listeners are registered at construction, so matches are answered even before
        // connect is called.
        mqtt.addTopicListener(new MatchListener());
        mqtt.addStatusListener(new StatusListener());
    }

    public void addMessageHandler(MessageHandler handler) {
        mqtt.addTopicListener(new TransferListener(handler));
    }

    public void addConnectionListener(ConnectionListener listener) {
        connectionListeners.add(listener);
    }

    /**
     * Sets the peer's client id; "" drops the link. A matched peer that is replaced is unmatched.
     */
    public void setTarget(String nodeAddress) {
        // Null counts as empty. Setting the same target again does nothing, and a new target is
        // not matched until connect is called.
        String next = nodeAddress == null ? "" : nodeAddress;
        String previous;
        boolean wasConnected;
        synchronized (this) {
            if (next.equals(target)) {
                return;
            }
            previous = target;
            wasConnected = connected;
            target = next;
            connected = false;
        }
        // The unmatch goes to the previous peer, not the new target. Like all publishing and
        // listener calls here, it runs after the lock is released.
        if (wasConnected) {
            sendMatch(previous, false);
            notifyDisconnected();
        }
    }

    /**
     * Asks the target to match. The match is sent again each time the broker connection comes
     * back while the link is down.
     */
    public void connect() {
        String to;
        synchronized (this) {
            // Nothing is sent while already matched or while there is no target.
            if (connected || target.isEmpty()) {
                return;
            }
            to = target;
        }
        Logger.debug(TAG, role + " " + id + " matching " + to);
        sendMatch(to, true);
    }

    public synchronized boolean isConnected() {
        return connected;
    }

    public void send(String tag, byte[] data) {
        String to;
        synchronized (this) {
            // Data sent before the match completes is logged and lost, not queued.
            if (!connected) {
                Logger.warn(TAG, "not linked, dropped " + tag);
                return;
            }
            to = target;
        }
        Topic.TransferMessage transfer = Topic.TransferMessage.newBuilder()
                .setSourceId(id)
                .setTargetId(to)
                .setPayload(ByteString.copyFrom(data))
                .build();
        // The data is published to the peer under the caller's tag, where the peer's
        // TransferListener for that tag picks it up.
        mqtt.publish(to, tag, Topic.TopicMessage.newBuilder().setTransfer(transfer).build().toByteArray());
    }

    private void sendMatch(String to, boolean forConn) {
        Topic.MatchMessage match = Topic.MatchMessage.newBuilder()
                .setSourceId(id)
                .setTargetId(to)
                .setIsForConn(forConn)
                .build();
        // Both match kinds share the tag "Link", so MatchListener on each side sees them.
        mqtt.publish(to, MATCH_TAG, Topic.TopicMessage.newBuilder().setMatch(match).build().toByteArray());
    }

    private void sendMatchResult(String to, boolean succ, boolean forConn) {
        Topic.MatchResultMessage result = Topic.MatchResultMessage.newBuilder()
                .setSourceId(id)
                .setTargetId(to)
                .setIsSucc(succ)
                .setIsForConn(forConn)
                .build();
        mqtt.publish(to, MATCH_TAG, Topic.TopicMessage.newBuilder().setMatchResult(result).build().toByteArray());
    }

    /**
     * For example, a phone with target w sends a match to w. w, whose target is "", takes the
     * phone as its target and replies with success. Both sides then become connected and notify
     * their listeners.
     */
    private void onMatch(MatchModel match) {
        String peer = match.getSourceId();
        boolean accepted;
        boolean changed;
        synchronized (this) {
            if (match.isForConn()) {
                // If this side's target is "" or already the sender, the match is taken and the
                // sender becomes the target. With any other target the match is refused and
                // nothing changes.
                accepted = target.isEmpty() || target.equals(peer);
                // A repeated match from the current peer is answered again but notifies no one.
                changed = accepted && !connected;
                if (accepted) {
                    target = peer;
                    connected = true;
                }
            } else {
                // Unmatch: only the current peer can undo the link; the target is kept.
                accepted = true;
                // An unmatch from anyone but the current peer is still answered as succeeded but
                // changes nothing.
                changed = connected && target.equals(peer);
                if (changed) {
                    connected = false;
                }
            }
        }
        Logger.debug(TAG, id + " got match from " + peer + " forConn=" + match.isForConn() + " accepted=" + accepted);
        // Every match gets a result, refused ones too, so the sender gets an answer; a refusal is
        // only logged there.
        sendMatchResult(peer, accepted, match.isForConn());
        if (changed) {
            if (match.isForConn()) {
                notifyConnected();
            } else {
                notifyDisconnected();
            }
        }
    }

    private void onMatchResult(MatchModel result) {
        boolean changed;
        synchronized (this) {
            // Only a success for a connect from the current target counts. Results of unmatches,
            // refusals and replies from a replaced target change nothing.
            changed = result.isForConn() && result.isSucc() && !connected
                    && target.equals(result.getSourceId());
            if (changed) {
                connected = true;
            }
        }
        Logger.debug(TAG, id + " got match result from " + result.getSourceId() + " succ=" + result.isSucc());
        if (changed) {
            notifyConnected();
        }
    }

    private void notifyConnected() {
        for (ConnectionListener listener : connectionListeners) {
            listener.onConnected();
        }
    }

    private void notifyDisconnected() {
        for (ConnectionListener listener : connectionListeners) {
            listener.onDisconnected();
        }
    }

    private void notifyConnectionLost() {
        for (ConnectionListener listener : connectionListeners) {
            listener.onConnectionLost();
        }
    }

    private class MatchListener implements TopicListener {
        @Override
        public String getTopic() {
            return MATCH_TAG;
        }

        @Override
        public void onMessage(byte[] data) {
            Topic.TopicMessage message;
            try {
                message = Topic.TopicMessage.parseFrom(data);
            } catch (InvalidProtocolBufferException e) {
                Logger.warn(TAG, "bad match message", e);
                return;
            }
            // A message addressed to another client id is ignored, and each part of the message is
            // checked on its own.
            if (message.hasMatchMessage() && id.equals(message.getMatchMessage().getTargetId())) {
                onMatch(MatchModel.fromMatchMessage(message.getMatchMessage()));
            }
            if (message.hasMatchResultMessage() && id.equals(message.getMatchResultMessage().getTargetId())) {
                onMatchResult(MatchModel.fromMatchResult(message.getMatchResultMessage()));
            }
        }
    }

    // Hands the transfers that the matched peer sent under the handler's tag to the handler.
    private class TransferListener implements TopicListener {
        private final MessageHandler handler;

        TransferListener(MessageHandler handler) {
            this.handler = handler;
        }

        @Override
        public String getTopic() {
            return handler.getTag();
        }

        @Override
        public void onMessage(byte[] data) {
            Topic.TopicMessage message;
            try {
                message = Topic.TopicMessage.parseFrom(data);
            } catch (InvalidProtocolBufferException e) {
                Logger.warn(TAG, "bad transfer message", e);
                return;
            }
            if (!message.hasTransferMessage()) {
                return;
            }
            TransferModel transfer = new TransferModel();
            transfer.decode(message.getTransferMessage());
            // Only data from the current peer, addressed to this id and arriving while matched,
            // reaches the handler.
            synchronized (LinkClient.this) {
                if (!connected || !target.equals(transfer.getSourceId()) || !id.equals(transfer.getTargetId())) {
                    Logger.warn(TAG, "dropped transfer from " + transfer.getSourceId());
                    return;
                }
            }
            // The handler runs outside the lock.
            handler.onMessage(transfer.getData());
        }
    }

    private class StatusListener implements MqttStatusListener {
        @Override
        public void onConnecting() {
        }

        @Override
        public void onConnected() {
            // Each broker connect asks the target again; connect does nothing while matched or
            // without a target.
            connect();
        }

        @Override
        public void onDisconnected() {
            boolean lost;
            synchronized (LinkClient.this) {
                // The target is kept, so the next broker connect can match it again. Listeners
                // hear onConnectionLost only if a link was up.
                lost = connected;
                connected = false;
            }
            if (lost) {
                notifyConnectionLost();
            }
        }
    }
}
