/*
 * LinkClient re-sends its match on onConnected and marks the link lost on onDisconnected.
 */
package com.renralia.mqtt;

/**
 * Told by MqttService how its connection to the broker goes.
 */
public interface MqttStatusListener {
    void onConnecting();

    void onConnected();

    void onDisconnected();
}
