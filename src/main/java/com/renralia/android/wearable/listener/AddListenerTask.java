/*
 * Registers a remote listener with an AppListener and reports the outcome through a status
 * callback. The listener map is keyed by the callback's binder, and the stored value is a
 * ListenerDeathRecipient that removes the entry if the listener's process dies.
 */
package com.renralia.android.wearable.listener;

import android.os.IBinder;
import android.os.RemoteException;

import com.renralia.android.common.api.Status;
import com.renralia.android.threading.RemoteCallback;
import com.renralia.android.wearable.AppListener;
import com.renralia.android.wearable.internal.AddListenerRequest;
import com.renralia.android.wearable.internal.StatusCallbacks;
import com.renralia.log.Logger;

public class AddListenerTask implements RemoteCallback {

  private final AppListener service;
  private final AddListenerRequest request;
  private final StatusCallbacks statusCallback;

  public AddListenerTask(AppListener appService, AddListenerRequest addReq, StatusCallbacks callback){
    service = appService;
    request = addReq;
    statusCallback = callback;
  }


  @Override
  public void call() {
    try {
      IBinder binder = request.callback.asBinder();
      ListenerDeathRecipient localDeathRecipient = new ListenerDeathRecipient(this.service, request.callback, request.filters);
      // putIfAbsent makes the binder the identity of a registration; registering the same binder
      // twice leaves the first entry and reports 4001.
      if (AppListener.getListeners(this.service).putIfAbsent(binder, localDeathRecipient) == null) {
        try {
          // The entry is inserted before linking, so if linkToDeath throws it is removed again and
          // 13 is reported instead of 0, leaving no entry without a death link.
          binder.linkToDeath(localDeathRecipient, 0);
          statusCallback.onStatus(new Status(0));
        } catch (RemoteException e) {
          Logger.error("AddListenerTask", "addListener error for " + this.request, e);
          AppListener.getListeners(service).remove(binder);
          statusCallback.onStatus(new Status(13));
        }
      } else {
        Logger.debug("AddListenerTask", "Can not add listener, already exists. " + this.request);
        statusCallback.onStatus(new Status(4001));
      }
    } catch (Exception e) {
      Logger.error("AddListenerTask", "addListener error", e);
      // Any other exception reports 8.
      statusCallback.onStatus(new Status(8));
    }
  }
}
