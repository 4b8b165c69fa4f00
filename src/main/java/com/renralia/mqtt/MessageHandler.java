/*
 * LinkClient's TransferListener wraps it and drops transfers that don't come from the current
 * peer.
 */
package com.renralia.mqtt;

/**
 * Receives the bytes a linked peer sent through LinkClient.send under this handler's tag.
 */
public interface MessageHandler {
    String getTag();

    void onMessage(byte[] data);
}
