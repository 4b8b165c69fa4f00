/*
 * Delivers one received message to a wearable listener. It also exposes the message as a wear URI
 * built from the source node and message path, for matching against listener filters.
 */
package com.renralia.android.wearable.event;

import android.net.Uri;

import com.renralia.android.wearable.internal.MessageEventHolder;
import com.renralia.android.wearable.internal.WearableListener;
import com.renralia.log.Logger;

public class MessageReceivedEvent extends WearableEvent {

  private final MessageEventHolder messageHolder;

  public MessageReceivedEvent(MessageEventHolder holder){
    super("onMessageReceived");
    messageHolder = holder;
  }

  @Override
  public String getDetails(){
    return messageHolder.toString();
  }

  @Override
  public Uri getUri() {
    return new Uri.Builder().scheme("wear").authority(messageHolder.getSourceNodeId())
        .path(messageHolder.getPath()).build();
  }

  @Override
  public void dispatch(WearableListener wearableListener){
    // Every exception, remote ones included, is caught and logged here, so this dispatch never
    // throws to its caller.
    try {
      wearableListener.onMessageReceived(messageHolder);
    } catch (Exception e){
      Logger.warn("OnMessageReceivedEvent", "Something error: " ,e);
    }
  }
}
