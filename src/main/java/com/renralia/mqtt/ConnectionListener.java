/*
 * onConnectionLost comes from a broker drop, and onDisconnected from an unmatch or a changed
 * target.
 */
package com.renralia.mqtt;

/**
 * Told by LinkClient when its pairing with the target client is made, undone, or lost with the
 * broker connection.
 */
public interface ConnectionListener {
    void onConnected();

    void onDisconnected();

    void onConnectionLost();
}
