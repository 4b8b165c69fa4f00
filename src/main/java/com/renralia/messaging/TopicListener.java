/*
 * LinkClient implements this twice: once for match messages under "Link", and once per
 * MessageHandler tag.
 */
package com.renralia.messaging;

/**
 * Receives the payloads that MqttService gets addressed to this client under the topic (tag)
 * returned by getTopic.
 */
public interface TopicListener {
    String getTopic();

    void onMessage(byte[] data);
}
