/*
 * Callback through which MultiQueueReader hands each complete message to its handlers.
 */
package com.renralia.android.transport;

import com.renralia.android.wearable.protocol.messages.DataMessage;

public interface RequestListener {
  public void onRequest(DataMessage request);
}
