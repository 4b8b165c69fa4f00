/*
 * Undoes an AddListenerTask registration: removes the callback binder's entry from the AppListener
 * map, unlinks its death recipient and reports a status.
 */
package com.renralia.android.wearable.listener;

import android.os.IBinder;

import com.renralia.android.common.api.Status;
import com.renralia.android.threading.RemoteCallback;
import com.renralia.android.wearable.AppListener;
import com.renralia.android.wearable.internal.RemoveListenerRequest;
import com.renralia.android.wearable.internal.StatusCallbacks;
import com.renralia.log.Logger;

public class RemoveListenerTask implements RemoteCallback {

  private final RemoveListenerRequest request;
  private final StatusCallbacks statusCallback;
  private final AppListener service;


  public RemoveListenerTask(AppListener service, RemoveListenerRequest request, StatusCallbacks statusCallback){
    this.service = service;
    this.request = request;
    this.statusCallback = statusCallback;
  }

  @Override
  public void call() {
    try {
      IBinder binder = request.callback.asBinder();
      // remove returns the stored recipient, or null when the binder was never registered or was
      // already removed, for example by its death recipient.
      IBinder.DeathRecipient recipient = AppListener.getListeners(service).remove(binder);
      if (recipient != null) {
        // Unlinking only a found recipient avoids unlinking an object that was never linked.
        binder.unlinkToDeath(recipient, 0);
      }
      // 0 when an entry was removed, 4002 when none existed.
      statusCallback.onStatus(new Status(recipient != null ? 0 : 4002));
    } catch (Exception e) {
      Logger.error("RemoveListener", "removeListener error", e);
      // Any exception, including one from asBinder, reports 8.
      statusCallback.onStatus(new Status(8));
    }
  }

}
