/*
 * Notifies a wearable listener that a peer node disconnected, passing the stored node holder; this
 * event has no URI and no details.
 */
package com.renralia.android.wearable.event;

import android.os.RemoteException;

import com.renralia.android.wearable.internal.NodeHolder;
import com.renralia.android.wearable.internal.WearableListener;

public class PeerDisconnectedEvent extends WearableEvent {
  private final NodeHolder node;

  public PeerDisconnectedEvent(NodeHolder node) {
    super("onPeerDisconnected");
    this.node = node;
  }

  @Override
  public void dispatch(WearableListener wearableListener) throws RemoteException {
    wearableListener.onPeerDisconnected(this.node);
  }

}
