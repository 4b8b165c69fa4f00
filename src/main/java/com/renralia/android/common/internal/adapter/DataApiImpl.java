/*
 * Implements the wearable Data API by wrapping each operation in an ApiCall that the client runs
 * on the connection registered under Wearable.CLIENT_KEY. Each call's run method gives the
 * WearableClient a Callbacks bound to that call, and the matching callback override turns the
 * answer into a result and completes the call once. createFailedResult builds the result used when
 * a call ends with only a status. The single-item delete and the item-asset descriptor lookup
 * delegate to their sibling methods, and listeners go through a ListenerRegistration on the
 * client's looper.
 */
package com.renralia.android.common.internal.adapter;

import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import com.renralia.android.common.api.HllApiClient;
import com.renralia.android.common.api.PendingResult;
import com.renralia.android.common.api.Status;
import com.renralia.android.common.internal.call.ApiCall;
import com.renralia.android.wearable.Asset;
import com.renralia.android.wearable.DataApi;
import com.renralia.android.wearable.DataItemAsset;
import com.renralia.android.wearable.DataItemBuffer;
import com.renralia.android.wearable.PutDataRequest;
import com.renralia.android.wearable.Wearable;
import com.renralia.android.wearable.compat.gms.result.DataResultImpl;
import com.renralia.android.wearable.compat.gms.result.DeleteResultImpl;
import com.renralia.android.wearable.compat.gms.result.FdResultImpl;
import com.renralia.android.wearable.internal.DataHolder;
import com.renralia.android.wearable.internal.DataItemParcelable;
import com.renralia.android.wearable.internal.ListenerRegistration;
import com.renralia.android.wearable.internal.WearableClient;

import java.io.IOException;
import java.util.List;

/**
 * The Data API over the app's own data layer.
 */
public class DataApiImpl implements DataApi {

    /**
     * Sends the request to the connection; onDataItem's status and stored item become the
     * DataResult.
     */
    @Override
    public PendingResult<DataResult> putDataItem(HllApiClient client, final PutDataRequest request) {
        // setResult hands the call to the client, which runs it on the connection for the key, and
        // the same call is returned as the pending result.
        return client.setResult(new ApiCall<DataResult, WearableClient>(Wearable.CLIENT_KEY, client) {
            @Override
            protected void run(WearableClient connection) throws RemoteException {
                // The Callbacks is built around this call so that its override can complete it;
                // only the override for this operation answers.
                connection.putData(new WearableClient.Callbacks(this) {
                    @Override
                    public void onDataItem(Status status, DataItemParcelable item) {
                        complete(new DataResultImpl(status, item));
                    }
                }, request);
            }

            @Override
            protected DataResult createFailedResult(Status status) {
                // A put that ends without an answer carries the failure status and a null item.
                return new DataResultImpl(status, null);
            }
        });
    }

    /**
     * Looks the URI up through getDataItems and reports at most one item.
     */
    @Override
    public PendingResult<DataResult> getDataItem(HllApiClient client, final Uri uri) {
        return client.setResult(new ApiCall<DataResult, WearableClient>(Wearable.CLIENT_KEY, client) {
            @Override
            protected void run(WearableClient connection) throws RemoteException {
                connection.getDataItems(new WearableClient.Callbacks(this) {
                    @Override
                    public void onDataItems(DataHolder holder) {
                        // A null or empty list yields a null item with the holder's status; with
                        // two matches, for example, only the first is kept.
                        List<DataItemParcelable> items = holder.getItems();
                        complete(new DataResultImpl(new Status(holder.getStatusCode()),
                                items == null || items.isEmpty() ? null : items.get(0)));
                    }
                }, uri);
            }

            @Override
            protected DataResult createFailedResult(Status status) {
                return new DataResultImpl(status, null);
            }
        });
    }

    /**
     * Asks for items with a null URI and hands the whole holder to a DataItemBuffer.
     */
    @Override
    public PendingResult<DataItemBuffer> getDataItems(HllApiClient client) {
        return client.setResult(new ApiCall<DataItemBuffer, WearableClient>(Wearable.CLIENT_KEY, client) {
            @Override
            protected void run(WearableClient connection) throws RemoteException {
                connection.getDataItems(new WearableClient.Callbacks(this) {
                    @Override
                    public void onDataItems(DataHolder holder) {
                        complete(new DataItemBuffer(holder));
                    }
                }, null);
            }

            @Override
            protected DataItemBuffer createFailedResult(Status status) {
                // The failed buffer wraps a holder built from the failure's status code, so the
                // status still reaches the caller through the buffer.
                return new DataItemBuffer(new DataHolder(status.getStatusCode(), null, null));
            }
        });
    }

    /**
     * Deletes by URI; the count from onDeleted is passed through unchanged in the DeleteResult.
     */
    @Override
    public PendingResult<DeleteResult> deleteDataItems(HllApiClient client, final Uri uri) {
        return client.setResult(new ApiCall<DeleteResult, WearableClient>(Wearable.CLIENT_KEY, client) {
            @Override
            protected void run(WearableClient connection) throws RemoteException {
                connection.deleteData(new WearableClient.Callbacks(this) {
                    @Override
                    public void onDeleted(Status status, int count) {
                        complete(new DeleteResultImpl(status, count));
                    }
                }, uri);
            }

            @Override
            protected DeleteResult createFailedResult(Status status) {
                // A delete that ends without an answer reports zero items deleted.
                return new DeleteResultImpl(status, 0);
            }
        });
    }

    /**
     * Runs the same delete as deleteDataItems with the same URI, so the reported count is whatever
     * that delete counts.
     */
    @Override
    public PendingResult<DeleteResult> deleteDataItem(HllApiClient client, Uri uri) {
        return deleteDataItems(client, uri);
    }

    /**
     * Fetches a descriptor for the asset; the result holds it and closes it on release.
     */
    @Override
    public PendingResult<GetFdForAssetResult> getFdForAsset(HllApiClient client, final Asset asset) {
        return client.setResult(new ApiCall<GetFdForAssetResult, WearableClient>(Wearable.CLIENT_KEY, client) {
            @Override
            protected void run(WearableClient connection) throws RemoteException {
                connection.getAsset(new WearableClient.Callbacks(this) {
                    @Override
                    public void onFd(Status status, ParcelFileDescriptor fd) {
                        complete(new AssetFdResult(status, fd));
                    }
                }, asset);
            }

            @Override
            protected GetFdForAssetResult createFailedResult(Status status) {
                // With a null descriptor, release on this result does nothing.
                return new AssetFdResult(status, null);
            }
        });
    }

    /**
     * Builds an Asset reference from the item asset's id and delegates to the Asset overload.
     */
    @Override
    public PendingResult<GetFdForAssetResult> getFdForAsset(HllApiClient client, DataItemAsset asset) {
        return getFdForAsset(client, Asset.createFromRef(asset.getId()));
    }

    @Override
    public PendingResult<Status> addListener(HllApiClient client, DataListener listener) {
        // Wraps the listener with the client's looper in a new ListenerRegistration and adds it
        // through the client.
        return new ListenerRegistration(client.getLooper(), listener).add(client);
    }

    @Override
    public PendingResult<Status> removeListener(HllApiClient client, DataListener listener) {
        // Removal also builds a new ListenerRegistration around the same listener and looper.
        return new ListenerRegistration(client.getLooper(), listener).remove(client);
    }

    /**
     * The asset's descriptor; releasing it closes the descriptor.
     */
    private static class AssetFdResult extends FdResultImpl {

        AssetFdResult(Status status, ParcelFileDescriptor fd) {
            super(status, fd);
        }

        @Override
        public void release() {
            // Failed results carry no descriptor, so the null check skips closing; an IOException
            // on close is swallowed and release returns normally.
            if (getFd() != null) {
                try {
                    getFd().close();
                } catch (IOException e) {
                    // already closed
                }
            }
        }
    }
}
