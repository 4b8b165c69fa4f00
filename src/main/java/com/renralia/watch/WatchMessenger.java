/*
 * Sends messages from the phone to the watch through the data layer and keeps a connection flag
 * that others set and read. Every send and sendMessage overload ends in send(String, byte[]),
 * which passes the fixed node id and WatchApiClient's client to Wearable.MessageApi. Text is sent
 * as UTF-8 and a missing payload as an empty array. The single instance is shared by all callers.
 */
package com.renralia.watch;

import com.renralia.android.wearable.Wearable;
import com.renralia.companion.WatchApiClient;

import java.nio.charset.Charset;

/**
 * Sends messages to the connected watch through WatchApiClient's client, and tells whether a watch
 * is connected. send and sendMessage are the same.
 */
public class WatchMessenger {

    // The data layer sends every message to the connected watch, whatever node id it is given.
    private static final String NODE_ID = "default_node";
    /**
     * Used by send(String, String); text payloads are always UTF-8 bytes.
     */
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private static final WatchMessenger instance = new WatchMessenger();

    /**
     * Volatile, because it is written and read from different threads. Nothing in this class sets
     * it from the send results.
     */
    private volatile boolean connected = false;

    public static WatchMessenger getInstance() {
        return instance;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    /**
     * Sends a message with no data.
     */
    public void send(String path) {
        // An empty array, not null, is sent when there is no payload.
        send(path, new byte[0]);
    }

    /**
     * Sends the text as UTF-8.
     */
    public void send(String path, String data) {
        send(path, data.getBytes(UTF_8));
    }

    public void send(String path, byte[] data) {
        // Returns without waiting for the result; a failed delivery is not reported to the caller.
        Wearable.MessageApi.sendMessage(WatchApiClient.getClient(), NODE_ID, path, data);
    }

    public void sendMessage(String path) {
        send(path);
    }

    public void sendMessage(String path, String data) {
        send(path, data);
    }

    public void sendMessage(String path, byte[] data) {
        send(path, data);
    }
}
