/*
 * Carries app messages between nodes. sendMessage wraps a path and payload with the sender's
 * package, signature and a request id, then submits it as a type-0 message, while onRequest turns
 * an incoming message into a received-message event. Messages from whitelisted system packages go
 * first to a listener registered in MmsHost under the message path; all others are queued for each
 * app that WearableService reports as compatible with the sender's key. initialize sets both the
 * instance and the static service that onRequest passes along.
 */
package com.renralia.android.transport;

import com.renralia.android.common.MmsHost;
import com.renralia.android.util.SystemAppWhitelist;
import com.renralia.android.wearable.AppKey;
import com.renralia.android.wearable.WearableService;
import com.renralia.android.wearable.event.MessageReceivedEvent;
import com.renralia.android.wearable.internal.MessageEventHolder;
import com.renralia.android.wearable.protocol.messages.DataMessage;
import com.renralia.android.wearable.protocol.messages.MessageRequest;

import java.util.concurrent.atomic.AtomicInteger;

public class MessageTransport implements RequestListener {

  private static MessageTransport instance = null;
  private static WearableService service;

  private AtomicInteger requestIdCounter = new AtomicInteger();

  public static void initialize(WearableService service) {
    instance = new MessageTransport();
    MessageTransport.service = service;
  }

  public static void release() {
    instance = null;
    service = null;
  }

  @Override
  public void onRequest(DataMessage dataRequest) {
    if (dataRequest.messageRequest != null) {
      MessageRequest messageRequest = dataRequest.messageRequest;

      MessageEventHolder holder = new MessageEventHolder(messageRequest.getSourceNodeId(),
          messageRequest.getRequestId(), messageRequest.getPath(), messageRequest.getData());
      MessageReceivedEvent event = new MessageReceivedEvent(holder);
      
      // 系统白名单应用消息处理
      if (SystemAppWhitelist.isSystemPackage(messageRequest.getPackageName())) {
          String action = messageRequest.getPath();
          // A matching listener consumes the message and the method returns, so compatible apps
          // never see it; without one, the message falls through to the normal path.
          if (MmsHost.messageListeners.containsKey(action)) {
              MmsHost.messageListeners.get(action).onMessageReceived(holder);
              return;
          }
      }
      
      AppKey appKey = AppKey.of(messageRequest.getPackageName(), messageRequest.getSignature());
      for (AppKey key : WearableService.getCompatibleApps(service, appKey)) {
        WearableService.queueEventAndNotify(service, key, event);
      }
    }
  }

  public int sendMessage(AppKey appKey, String mNodeId, String path, byte[] data) {
    // Ids start at 1. Once the counter wraps past the largest int it turns negative, and every id
    // is clamped to 0 until the counter climbs back above zero.
    int id = requestIdCounter.addAndGet(1);
    if (id < 0) {
      id = 0;
    }

    MessageRequest messageRequest = new MessageRequest()
        .setSourceNodeId(NodeTransport.getInstance().getLocalNode().getId())
        .setPath(path)
        .setPackageName(appKey.packageName)
        .setSignature(appKey.signature)
        .setRequestId(id);

    if (data != null) {
      messageRequest.setData(data);
    }

    DataMessage request = new DataMessage();
    request.messageRequest = messageRequest;
    // 0: message request
    request.setType(0);
    // -1 signals a rejected submission; otherwise the returned id is never negative.
    if (!MultiQueueWriter.getInstance().submitRequest(request)) {
      return -1;
    }

    return id;
  }

  public static MessageTransport getInstance() {
    return instance;
  }
}
