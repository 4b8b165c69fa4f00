/*
 * Turns one channel data item into a data-changed event for wearable listeners. getUri and
 * buildDataHolder both parse the item's path and, when the channel has a label, set that label as
 * the URI authority. dispatch builds a fresh DataHolder on every call from the current state of
 * the shared ChannelInfo.
 */
package com.renralia.android.wearable.event;

import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;

import com.renralia.android.asset.ChannelInfo;
import com.renralia.android.wearable.internal.DataEventParcelable;
import com.renralia.android.wearable.internal.DataHolder;
import com.renralia.android.wearable.internal.DataItemAssetParcelable;
import com.renralia.android.wearable.internal.DataItemParcelable;
import com.renralia.android.wearable.internal.WearableListener;

import java.util.ArrayList;
import java.util.List;

public class DataChangedEvent extends WearableEvent {

  private ChannelInfo dataClient;

  public DataChangedEvent(ChannelInfo client){
    super("onDataChangedEvent");
    this.dataClient = client;
  }


  @Override
  public String getDetails(){
    // Details read as "packageName,path", taken from the channel's owner and item.
    return new StringBuilder(dataClient.owner.packageName).append(",").append(dataClient.item.getPath()).toString();
  }

  @Override
  public Uri getUri() {
    Uri uri = Uri.parse(dataClient.item.getPath());
    // For path "/a/b" and label "n1", the rebuilt URI carries authority "n1" with path "/a/b";
    // with no label the parsed path is returned unchanged.
    return dataClient.label != null ? uri.buildUpon().authority(dataClient.label).build() : uri;
  }

  public DataHolder buildDataHolder(){
    List<DataEventParcelable> dataItemParcelables =  new ArrayList<>();
    Bundle assets = new Bundle();
    for (String key : dataClient.item.getAssets().keySet()) {
      // Each asset is stored under its original key; an asset that is not a
      // DataItemAssetParcelable fails the cast with ClassCastException.
      assets.putParcelable(key, (DataItemAssetParcelable) dataClient.item.getAsset(key));
    }

    // A ready channel selects event type 2, otherwise 1.
    int type = dataClient.ready ? 2 : 1;
    Uri uri = Uri.parse(dataClient.item.getPath());
    if (dataClient.label != null) {
      uri = uri.buildUpon().authority(dataClient.label).build();
    }

    // The holder always carries exactly one event, wrapping the path URI, assets and raw data.
    dataItemParcelables.add(new DataEventParcelable(type,new DataItemParcelable(1, uri, assets, dataClient.item.getData())));
    return new DataHolder(0 ,null ,dataItemParcelables);
  }

  @Override
  public void dispatch(WearableListener wearableListener)
      throws RemoteException {
    wearableListener.onDataChanged(buildDataHolder());
  }
}
