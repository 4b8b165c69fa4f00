/*
 * Converts ChannelInfo records to and from the DataItemProto byte form stored in the database, and
 * into the DataItemParcelable handed to callers. fromBytes and toBytes wrap fromProto and the
 * proto builder. The node id travels in the proto's nodeId field and lands in ChannelInfo.label.
 * Assets are carried as digest and data item key pairs and rebuilt as DataItemAssetParcelable
 * objects keyed by that key, which toParcelable relies on when it casts them back.
 */
package com.renralia.android.storage;

import android.net.Uri;
import android.os.Bundle;

import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.renralia.android.asset.ChannelInfo;
import com.renralia.android.asset.DataItemBuilder;
import com.renralia.android.wearable.AppKey;
import com.renralia.android.wearable.DataItemAsset;
import com.renralia.android.wearable.internal.DataItemAssetParcelable;
import com.renralia.android.wearable.internal.DataItemParcelable;
import com.renralia.android.wearable.proto.model.AssetProto;
import com.renralia.android.wearable.proto.model.DataItemProto;

public class DataItemCodec {

    public static ChannelInfo fromProto(DataItemProto proto) {
        ChannelInfo channelInfo = new ChannelInfo(AppKey.of(proto.getPackageName(), proto.getSignatureDigest()));
        channelInfo.timestamp = proto.getTimestamp();
        channelInfo.ready = proto.isReady();
        channelInfo.label = proto.getNodeId();

        DataItemBuilder tempDataItem = new DataItemBuilder(proto.getPath());
        if (proto.getData() != null) {
            tempDataItem.setData(proto.getData());
        }
        // Asset
        for (AssetProto protoAsset : proto.assets) {
            // Each asset is rebuilt as a version-1 parcelable and registered under its data item
            // key.
            DataItemAssetParcelable dataItemAsset = new DataItemAssetParcelable(1, protoAsset.getDigest(), protoAsset.getDataItemKey());
            tempDataItem.putAsset(protoAsset.getDataItemKey(), dataItemAsset);
        }
        channelInfo.item = tempDataItem;
        return channelInfo;
    }

    public static ChannelInfo fromBytes(byte[] bytes) {
        try {
            // A blob that fails to parse yields null instead of an exception, so callers must
            // handle a null record.
            return fromProto(DataItemProto.parseFrom(bytes));
        } catch (InvalidProtocolBufferNanoException e) {
            return null;
        }
    }

    public static byte[] toBytes(ChannelInfo channelInfo) {
        DataItemProto proto = new DataItemProto();
        // The array is sized from the asset map and filled in the map's iteration order, so index
        // ends equal to the map size.
        proto.assets = new AssetProto[channelInfo.item.getAssets().size()];
        int index = 0;
        for (DataItemAsset dataItemAsset : channelInfo.item.getAssets().values()) {
            AssetProto protoAssets = new AssetProto();
            protoAssets.setDigest(dataItemAsset.getId());
            protoAssets.setDataItemKey(dataItemAsset.getDataItemKey());
            proto.assets[index] = protoAssets;
            index++;
        }
        proto.setReady(channelInfo.ready)
                .setPackageName(channelInfo.owner.packageName)
                .setSignatureDigest(channelInfo.owner.signature)
                .setPath(channelInfo.item.getPath())
                .setTimestamp(channelInfo.timestamp)
                .setNodeId(channelInfo.label);

        // Data is set only when present; on decode, fromProto likewise skips setData when the
        // field is null.
        if (channelInfo.item.getData() != null) {
            proto.setData(channelInfo.item.getData());
        }
        return MessageNano.toByteArray(proto);
    }

    public static DataItemParcelable toParcelable(ChannelInfo channelInfo) {
        if (channelInfo == null || channelInfo.item == null) {
            return null;
        }
        Bundle bundle = new Bundle();
        for (String key : channelInfo.item.getAssets().keySet()) {
            // The cast assumes every stored asset is a DataItemAssetParcelable, which holds for
            // items built by fromProto.
            bundle.putParcelable(key, (DataItemAssetParcelable) channelInfo.item.getAsset(key));
        }
        // Use the node id as the URI authority
        Uri.Builder uri = Uri.parse(channelInfo.item.getPath()).buildUpon();
        if (channelInfo.label != null) {
            uri.authority(channelInfo.label);
        }
        DataItemParcelable dataItem = new DataItemParcelable(1,
                uri.build(),
                bundle,
                channelInfo.item.getData());
        return dataItem;
    }
}
