/*
 * Notifies a wearable listener that a peer node connected, passing the stored node holder
 * unchanged; this event has no URI and no details.
 */
package com.renralia.android.wearable.event;

import android.os.RemoteException;

import com.renralia.android.wearable.internal.NodeHolder;
import com.renralia.android.wearable.internal.WearableListener;

public class PeerConnectedEvent extends WearableEvent {

  private final NodeHolder node;

  public PeerConnectedEvent(NodeHolder node){
    super("onPeerConnected");
    this.node = node;
  }

  @Override
  public void dispatch(WearableListener wearableListener)
      throws RemoteException {
    wearableListener.onPeerConnected(node);
  }
}
