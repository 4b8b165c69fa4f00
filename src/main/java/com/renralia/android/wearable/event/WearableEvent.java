package com.renralia.android.wearable.event;

import android.net.Uri;
import android.os.RemoteException;

import com.renralia.android.wearable.internal.WearableListener;

/**
 * Base for events delivered to a WearableListener; the operation name only feeds toString.
 */
public abstract class WearableEvent {

  private final String operation;

  public WearableEvent(String operation) {
    this.operation = operation;
  }


  public String getDetails() {
    return "";
  }

  /**
   * The wear://node/path URI listeners' IntentFilters are matched against; null when the event has
   * no path.
   */
  public Uri getUri() {
    return null;
  }

  @Override
  public String toString() {
    return "Event[" + this.hashCode() + ": " + this.operation + ", event="+ this.getDetails() + "]";
  }


  public abstract void dispatch(WearableListener wearableListener)
      throws RemoteException;

}
