/*
 * Map value for one registered listener, holding its callback and filters. When the listener's
 * binder dies, it unlinks itself and drops that binder's entry from the AppListener map.
 */
package com.renralia.android.wearable.listener;

import android.content.IntentFilter;
import android.os.IBinder;

import com.renralia.android.wearable.AppListener;
import com.renralia.android.wearable.internal.WearableListener;

public class ListenerDeathRecipient implements IBinder.DeathRecipient {
  private final AppListener service;
  final WearableListener callback;
  final IntentFilter[] filters;

  public ListenerDeathRecipient(AppListener service, WearableListener callback,
      IntentFilter[] filters) {
    this.service = service;
    this.callback = callback;
    this.filters = filters;
  }

  public WearableListener getCallback() {
    return callback;
  }

  public IntentFilter[] getFilters() {
    return filters;
  }

  @Override
  public void binderDied() {
    callback.asBinder().unlinkToDeath(this, 0);
    // Removal happens while holding the map's monitor, so code synchronizing on the same map
    // object does not interleave with it.
    synchronized (AppListener.getListeners(this.service)){
      AppListener.getListeners(service).remove(callback.asBinder());
    }
  }
}
