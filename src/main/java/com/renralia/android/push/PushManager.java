/*
 * Bridges the MQTT client to PushService. attachClient() registers PushCallback for the Push
 * topic. Each payload is then parsed as a PushProto.DataMessage and queued through
 * PushService.enqueueMessage() for dispatch on the service's handler.
 */
package com.renralia.android.push;

import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.renralia.messaging.TopicListener;
import com.renralia.mqtt.client.service.MqttService;
import com.renralia.mqtt.messaging.PushProto;

public class PushManager {
	private final String tag = "PushManager";
	private PushCallback callback;
	private PushService service = null;
	private MqttService mqttClient = null;
	private String pushTag = "Push";
	
	public PushManager(PushService service) {
		callback = new PushCallback();
		this.service = service;
	}

	public void attachClient(MqttService client) {
		this.mqttClient = client;
		this.mqttClient.addTopicListener(callback);
	}

	protected class PushCallback implements TopicListener {

		@Override
		public String getTopic() {
			return pushTag;
		}

		@Override
		public void onMessage(byte[] data) {
			try {
				PushProto.DataMessage message = PushProto.DataMessage.parseFrom(data);
				service.enqueueMessage(message.name, message.packageName, message.payload, message.cached);
			} catch (InvalidProtocolBufferNanoException e) {
				// A payload that fails to parse is only printed and then dropped.
				e.printStackTrace();
			}
		}

	}
}
