/*
 * Converts between this library's API types and the Google Play services types in both directions,
 * so the library's wearable and location interfaces can be served by a GoogleApiClient. The toGms
 * methods turn library APIs, callbacks, listeners, requests and assets into Play services
 * counterparts, mostly by wrapping them in adapter objects. The toHll methods turn Play services
 * statuses, nodes, events, data items, buffers and results back into library objects. toHllResult
 * picks the matching toHll converter by runtime type, and unwrapClient reaches through an
 * HllApiClientProxy to the GoogleApiClient it holds. Every member is static and the class keeps no
 * state; most converters map a null input to null.
 */
package com.renralia.android.common.internal.adapter;

import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.PutDataRequest;
import com.renralia.android.common.ConnectionResult;
import com.renralia.android.common.UnsupportedException;
import com.renralia.android.common.api.Api;
import com.renralia.android.common.api.HllApiClient;
import com.renralia.android.common.api.PendingResult;
import com.renralia.android.common.api.Result;
import com.renralia.android.common.api.ResultCallback;
import com.renralia.android.common.api.Status;
import com.renralia.android.common.internal.MmsApiClient;
import com.renralia.android.common.internal.wrappers.ConnectionCallbacksAdapter;
import com.renralia.android.common.internal.wrappers.ConnectionFailedListenerWrapper;
import com.renralia.android.common.internal.wrappers.DataListenerWrapper;
import com.renralia.android.common.internal.wrappers.MessageListenerWrapper;
import com.renralia.android.common.internal.wrappers.NodeInfo;
import com.renralia.android.common.internal.wrappers.NodeListenerAdapter;
import com.renralia.android.common.internal.wrappers.ResultCallbackWrapper;
import com.renralia.android.common.internal.wrappers.location.GmsApiClientImpl;
import com.renralia.android.common.internal.wrappers.location.PendingResultAdapter;
import com.renralia.android.location.LocationApi;
import com.renralia.android.wearable.DataApi;
import com.renralia.android.wearable.DataEventBuffer;
import com.renralia.android.wearable.DataItemAsset;
import com.renralia.android.wearable.DataItemBuffer;
import com.renralia.android.wearable.compat.gms.result.DataResultImpl;
import com.renralia.android.wearable.compat.gms.result.DeleteResultImpl;
import com.renralia.android.wearable.compat.gms.result.FdResultImpl;
import com.renralia.android.wearable.internal.DataEventParcelable;
import com.renralia.android.wearable.internal.DataHolder;
import com.renralia.android.wearable.internal.DataItemAssetParcelable;
import com.renralia.android.wearable.internal.DataItemParcelable;
import com.renralia.android.wearable.internal.MessageEventHolder;
import com.renralia.android.wearable.internal.NodeHolder;
import com.renralia.android.wearable.MessageApi;
import com.renralia.android.wearable.MessageEvent;
import com.renralia.android.wearable.Node;
import com.renralia.android.wearable.NodeApi;
import com.renralia.android.wearable.Wearable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ApiAdapter {

    /**
     * Matches by reference against the two library API singletons: Wearable.API becomes the Play
     * services Wearable API and LocationApi.API becomes LocationServices.API. Any other value,
     * including null, falls through both checks and yields null, so callers must handle a null
     * result.
     */
    public static com.google.android.gms.common.api.Api<? extends com.google.android.gms.common.api.Api.ApiOptions.NotRequiredOptions> toGmsApi(Api hllApi) {
        com.google.android.gms.common.api.Api<? extends com.google.android.gms.common.api.Api.ApiOptions.NotRequiredOptions> gmsapi = null;

        if(Wearable.API == hllApi) {
            gmsapi = com.google.android.gms.wearable.Wearable.API;
        } else if(LocationApi.API == hllApi) {
            gmsapi = LocationServices.API;
        }

        return gmsapi;
    }

    public static GoogleApiClient.ConnectionCallbacks toGmsConnectionCallbacks(final HllApiClient.ConnectionCallbacks hllCallbacks) {

        // This and the other listener converters below return null for a null input and otherwise
        // build a new wrapper each call, so converting the same library object twice gives two
        // distinct Play services objects.
        return hllCallbacks == null ? null : new ConnectionCallbacksAdapter(hllCallbacks);

    }

    public static GoogleApiClient.OnConnectionFailedListener toGmsConnectionFailedListener(HllApiClient.OnConnectionFailedListener hllConnFailedListener){

        return hllConnFailedListener == null ? null : new ConnectionFailedListenerWrapper(hllConnFailedListener);
    }

    /**
     * R1 and R2 are inferred from the call site only; nothing here checks that the wrapped
     * callback's result type matches the results it will be handed.
     */
    public static <R1 extends Result, R2 extends com.google.android.gms.common.api.Result> com.google.android.gms.common.api.ResultCallback<R2> toGmsResultCallback(ResultCallback<R1> hllCallback) {

        return hllCallback == null ? null : new ResultCallbackWrapper<>(hllCallback);
    }

    public static NodeListenerAdapter toGmsNodeListener(NodeApi.NodeListener hllListener) {

        return hllListener == null ? null : new NodeListenerAdapter(hllListener);
    }

    public static com.google.android.gms.wearable.MessageApi.MessageListener toGmsMessageListener(MessageApi.MessageListener hllListener) {

        return hllListener == null ? null : new MessageListenerWrapper(hllListener);
    }

    public static com.google.android.gms.wearable.DataApi.DataListener toGmsDataListener(DataApi.DataListener dataListener) {

        return dataListener == null ? null : new DataListenerWrapper(dataListener);
    }

    /**
     * Creates the Play services request from the path part of the library request's URI only, so
     * scheme and authority are dropped; for example a URI whose path is /settings/theme yields a
     * request created for /settings/theme. A null request, or one without a URI, gives null.
     */
    public static PutDataRequest toGmsPutDataRequest(com.renralia.android.wearable.PutDataRequest hllReq) {
        PutDataRequest request = null;

        if (hllReq != null && hllReq.getUri() != null) {

            request = PutDataRequest.create(hllReq.getUri().getPath());
            request.setData(hllReq.getData());

            Map<String, com.renralia.android.wearable.Asset> hllAssets = hllReq.getAssets();

            // Assets keep their original keys; an asset that toGmsAsset maps to null, because it
            // carries none of its four sources, is left out instead of being stored.
            for(Map.Entry<String, com.renralia.android.wearable.Asset> item : hllAssets.entrySet()) {

                com.google.android.gms.wearable.Asset gmsAsset = toGmsAsset(item.getValue());

                if(gmsAsset != null) {
                    request.putAsset(item.getKey(), gmsAsset);
                }
            }
        }

        return request;
    }

    public static com.google.android.gms.wearable.DataItemAsset toGmsDataItemAsset(DataItemAsset itemAsset) {
        // The id and data item key are copied into a NodeInfo, which is what this method hands
        // back as the Play services DataItemAsset. A null argument throws at getId.
        return new NodeInfo(itemAsset.getId(), itemAsset.getDataItemKey());
    }

    public static com.google.android.gms.wearable.Asset toGmsAsset(com.renralia.android.wearable.Asset hllAsset) {

        com.google.android.gms.wearable.Asset gmsAsset;

        // Takes the first source present in a fixed order: URI, then digest, then file descriptor,
        // then raw bytes. An asset holding both a URI and bytes becomes a URI asset and its bytes
        // are ignored; one with none of the four gives null.
        if(hllAsset.getUri() != null) {
            gmsAsset = com.google.android.gms.wearable.Asset.createFromUri(hllAsset.getUri());
        } else if(hllAsset.getDigest() != null) {
            gmsAsset = com.google.android.gms.wearable.Asset.createFromRef(hllAsset.getDigest());
        } else if(hllAsset.getFd() != null) {
            gmsAsset = com.google.android.gms.wearable.Asset.createFromFd(hllAsset.getFd());
        } else if(hllAsset.getData() != null) {
            gmsAsset = com.google.android.gms.wearable.Asset.createFromBytes(hllAsset.getData());
        } else {
            gmsAsset = null;
        }

        return gmsAsset;
    }

    /**
     * Accepts only an HllApiClientProxy. It throws NullPointerException for null,
     * UnsupportedException for any other client class, and IllegalStateException when the proxy is
     * backed by the MMS client.
     */
    public static GoogleApiClient unwrapClient(HllApiClient client) {
        if(client == null) {
            throw new NullPointerException("Input parameter HllApiClient is null, please check it.");
        } else if(!(client instanceof HllApiClientProxy)) {
            throw new UnsupportedException("Api google implements must use GoogleApiClient. But receive the " + client.getClass());
        }

        // The proxy's delegate decides the outcome: an MmsApiClient is rejected, and any other
        // delegate reaches the GmsApiClientImpl cast in the else branch.
        HllApiClient realApiClient = ((HllApiClientProxy) client).getDelegate();

        if(realApiClient instanceof MmsApiClient) {
            throw new IllegalStateException("Can not use MMS to call GMS function. Please use loadService or adaptService before initialize a HllApiClient.");
        } else {
            // Supposed the HllApiClient is a instance of GmsApiClientImpl
            return ((GmsApiClientImpl)realApiClient).getGoogleApiClient();
        }
    }

    public static ConnectionResult toHllConnectionResult(com.google.android.gms.common.ConnectionResult result) {
        // Keeps only the error code and resolution of the Play services result.
        return result == null ? null : new ConnectionResult(result.getErrorCode(), result.getResolution());
    }

    public static Status toHllStatus(com.google.android.gms.common.api.Status status) {
        // Status code, message and resolution are copied field by field into a new library Status.
        return status == null ? null : new Status(status.getStatusCode(), status.getStatusMessage(), status.getResolution());
    }

    public static Node toHllNode(com.google.android.gms.wearable.Node node) {
        // Id, display name and nearby flag are copied into a NodeHolder.
        return node == null ? null : new NodeHolder(node.getId(), node.getDisplayName(), node.isNearby());
    }

    public static MessageEvent toHllMessageEvent(com.google.android.gms.wearable.MessageEvent event) {
        return event == null ? null : new MessageEventHolder(event.getRequestId(), event.getSourceNodeId(), event.getPath(), event.getData());
    }

    public static NodeApi.GetConnectedNodesResult toHllConnectedNodesResult(final com.google.android.gms.wearable.NodeApi.GetConnectedNodesResult nodeResult) {

        // The returned object is a live view over the Play services result: getStatus and getNodes
        // convert on every call, so each getNodes call builds a fresh list. A null node list stays
        // null instead of becoming an empty list.
        return nodeResult == null ? null : new NodeApi.GetConnectedNodesResult() {

            @Override
            public Status getStatus() {
                return toHllStatus(nodeResult.getStatus());
            }

            @Override
            public List<Node> getNodes() {
                List<Node> nodes = null;
                if(nodeResult.getNodes() != null) {
                    nodes = new ArrayList<>();
                    for(com.google.android.gms.wearable.Node node : nodeResult.getNodes()) {
                        nodes.add(toHllNode(node));
                    }
                }

                return nodes;
            }
        };
    }

    public static NodeApi.GetLocalNodeResult toHllLocalNodeResult(final com.google.android.gms.wearable.NodeApi.GetLocalNodeResult nodeResult) {

        // Same on-demand conversion as for connected nodes; the status and node are converted each
        // time they are asked for.
        return nodeResult == null ? null : new NodeApi.GetLocalNodeResult() {
            @Override
            public Status getStatus() {
                return toHllStatus(nodeResult.getStatus());
            }

            @Override
            public Node getNode() {
                return toHllNode(nodeResult.getNode());
            }
        };
    }

    public static MessageApi.SendMessageResult toHllSendMessageResult(final com.google.android.gms.wearable.MessageApi.SendMessageResult msgResult) {
        return msgResult == null ? null : new MessageApi.SendMessageResult() {
            @Override
            public Status getStatus() {
                return toHllStatus(msgResult.getStatus());
            }

            @Override
            public int getRequestId() {
                // The request id is passed through unchanged from the Play services result.
                return msgResult.getRequestId();
            }
        };
    }

    public static DataItemAssetParcelable toHllDataItemAsset(com.google.android.gms.wearable.DataItemAsset itemAsset) {
        return itemAsset == null ? null : new DataItemAssetParcelable(itemAsset.getId(), itemAsset.getDataItemKey());
    }

    /**
     * Produces a DataItemParcelable with the same URI and payload, its assets placed in a Bundle
     * under their original keys. A null or empty asset map gives an empty Bundle, never null, and
     * null asset conversions are left out.
     */
    public static DataItemParcelable toHllDataItem(DataItem dataItem) {

        DataItemParcelable dataItemAdapter;

        if(dataItem == null) {
            dataItemAdapter = null;
        } else {
            Bundle bundle = new Bundle();

            if(dataItem.getAssets() != null && dataItem.getAssets().size() > 0) {
                for(Map.Entry<String, com.google.android.gms.wearable.DataItemAsset> asset : dataItem.getAssets().entrySet()) {
                    DataItemAssetParcelable hllAsset = toHllDataItemAsset(asset.getValue());
                    if(hllAsset != null) {
                        bundle.putParcelable(asset.getKey(), hllAsset);
                    }
                }
            }

            dataItemAdapter = new DataItemParcelable(dataItem.getUri(), bundle, dataItem.getData());
        }

        return dataItemAdapter;
    }

    public static DataEventParcelable toHllDataEvent(DataEvent dataEvent) {
        // The event type is copied unchanged; the data item goes through toHllDataItem.
        return dataEvent == null ? null :
                new DataEventParcelable(dataEvent.getType(),  toHllDataItem(dataEvent.getDataItem()));
    }

    /**
     * Walks the Play services buffer, converts each event and collects the non-null ones in
     * iteration order; a null buffer gives null.
     */
    public static DataEventBuffer toHllDataEventBuffer(com.google.android.gms.wearable.DataEventBuffer dataEventBuffer) {
        DataEventBuffer holder;

        if (dataEventBuffer == null) {
            holder = null;
        } else {
            List<DataEventParcelable> events = new ArrayList<>();
            Iterator iterator = dataEventBuffer.iterator();

            while(iterator.hasNext()) {
                DataEvent dataEvent = (DataEvent)iterator.next();
                DataEventParcelable event = toHllDataEvent(dataEvent);

                if(event != null) {
                    events.add(event);
                }
            }

            // DataHolder takes the status code, then a data item list, then an event list. An
            // event buffer fills only the event slot and leaves items null, the reverse of
            // toHllDataItemBuffer.
            holder = new DataEventBuffer(new DataHolder(dataEventBuffer.getStatus().getStatusCode(), null, events));
        }

        return holder;
    }

    public static DataApi.DataResult toHllDataResult(final com.google.android.gms.wearable.DataApi.DataItemResult dataResult) {
        return dataResult == null ? null :
                new DataResultImpl(toHllStatus(dataResult.getStatus()), toHllDataItem(dataResult.getDataItem()));
    }

    public static DataApi.DeleteResult toHllDeleteResult(final com.google.android.gms.wearable.DataApi.DeleteDataItemsResult deleteResult) {
        // The deleted-item count is passed through unchanged, for example 3 stays 3, next to the
        // converted status.
        return deleteResult == null ? null :
                new DeleteResultImpl(toHllStatus(deleteResult.getStatus()), deleteResult.getNumDeleted());
    }

    /**
     * Same walk as the event buffer, but it collects converted data items and places them in the
     * item slot of the DataHolder, leaving events null.
     */
    public static com.renralia.android.wearable.DataItemBuffer toHllDataItemBuffer(com.google.android.gms.wearable.DataItemBuffer dataItemResultBuffer) {
        com.renralia.android.wearable.DataItemBuffer holder;

        if (dataItemResultBuffer == null) {
            holder = null;
        } else {
            List<DataItemParcelable> items = new ArrayList<>();
            Iterator iterator = dataItemResultBuffer.iterator();
            while(iterator.hasNext()) {
                DataItem dataItem = (DataItem)iterator.next();
                DataItemParcelable itemAdapter = toHllDataItem(dataItem);

                if(itemAdapter != null) {
                    items.add(itemAdapter);
                }
            }
            holder = new DataItemBuffer(new DataHolder(dataItemResultBuffer.getStatus().getStatusCode(), items, null));
        }

        return holder;
    }

    public static DataApi.FdResult toHllFdResult(final com.google.android.gms.wearable.DataApi.GetFdForAssetResult fdResult) {
        // The anonymous subclass forwards release to the Play services result, so releasing the
        // library result also releases the underlying descriptor result.
        return fdResult == null ? null : new FdResultImpl(
                toHllStatus(fdResult.getStatus()), fdResult.getFd()) {
            @Override
            public void release() {
                fdResult.release();
            }
        };
    }

    /**
     * Picks a converter by runtime type, and the first matching branch wins; for example a
     * DeleteDataItemsResult goes to toHllDeleteResult. The cast to R1 is unchecked, so a caller
     * expecting the wrong type gets a ClassCastException where the value is used. An unknown type
     * throws UnsupportedException naming its class, and a null input reaches getClass and throws
     * NullPointerException.
     */
    public static <R1 extends Result, R2 extends com.google.android.gms.common.api.Result> R1 toHllResult(R2 gmResult) {
        Result hllResult;

        if(gmResult instanceof com.google.android.gms.wearable.NodeApi.GetConnectedNodesResult) {
            hllResult = toHllConnectedNodesResult((com.google.android.gms.wearable.NodeApi.GetConnectedNodesResult)gmResult);
        } else if(gmResult instanceof com.google.android.gms.wearable.NodeApi.GetLocalNodeResult) {
            hllResult = toHllLocalNodeResult((com.google.android.gms.wearable.NodeApi.GetLocalNodeResult)gmResult);
        } else if(gmResult instanceof com.google.android.gms.common.api.Status) {
            hllResult = toHllStatus((com.google.android.gms.common.api.Status) gmResult);
        } else if(gmResult instanceof com.google.android.gms.wearable.MessageApi.SendMessageResult) {
            hllResult = toHllSendMessageResult((com.google.android.gms.wearable.MessageApi.SendMessageResult)gmResult);
        } else if (gmResult instanceof com.google.android.gms.wearable.DataApi.DataItemResult) {
            hllResult = toHllDataResult((com.google.android.gms.wearable.DataApi.DataItemResult)gmResult);
        } else if (gmResult instanceof com.google.android.gms.wearable.DataApi.DeleteDataItemsResult) {
            hllResult = toHllDeleteResult((com.google.android.gms.wearable.DataApi.DeleteDataItemsResult)gmResult);
        } else if (gmResult instanceof com.google.android.gms.wearable.DataItemBuffer) {
            hllResult = toHllDataItemBuffer((com.google.android.gms.wearable.DataItemBuffer)gmResult);
        } else if (gmResult instanceof com.google.android.gms.wearable.DataApi.GetFdForAssetResult) {
            hllResult = toHllFdResult((com.google.android.gms.wearable.DataApi.GetFdForAssetResult)gmResult);
        } else {
            throw new UnsupportedException("not implement the convert to hll for class : " + gmResult.getClass().getName());
        }

        return (R1)hllResult;
    }

    public static <R1 extends Result, R2 extends com.google.android.gms.common.api.Result> PendingResult<R1> toHllPendingResult(com.google.android.gms.common.api.PendingResult<R2> gmPendingResult) {

        // Wraps the pending result in a PendingResultAdapter without any null check of its own.
        return new PendingResultAdapter<>(gmPendingResult);
    }


}
