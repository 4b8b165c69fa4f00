/*
 * Declares the data item operations as asynchronous calls. Each takes a client and returns a
 * PendingResult whose result type is a Result with a Status, which is what tells a caller whether
 * the item, count or descriptor can be read. Items are addressed by Uri, and assets by an Asset or
 * by a DataItemAsset. Both asset lookups yield a GetFdForAssetResult, which adds nothing to
 * FdResult. Listeners registered here receive changes in batches, as a DataEvent2.
 */
package com.renralia.android.wearable;

import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.renralia.android.common.api.HllApiClient;
import com.renralia.android.common.api.PendingResult;
import com.renralia.android.common.api.Result;
import com.renralia.android.common.api.Status;

import java.io.InputStream;

/**
 * The data items of the app, shared with the peer node: put, read, delete them, read their
 * assets, and listen for their changes.
 */
public interface DataApi {

    /**
     * Hears the changes of the app's data items, from either node.
     */
    interface DataListener {

        /**
         * Receives one batch per call; the events are read from index 0 to getCount() minus 1 with
         * get.
         */
        void onDataChanged(DataEvent2 events);
    }

    interface DataResult extends Result {

        /**
         * The item stored or found; null if there is none.
         */
        DataItem getDataItem();
    }

    interface DeleteResult extends Result {

        int getNumDeleted();
    }

    /**
     * An asset's content. The caller closes the stream, or releases the result when it does not
     * read it.
     */
    interface FdResult extends Result {

        /**
         * Null when the asset could not be opened.
         */
        ParcelFileDescriptor getFd();

        /**
         * Reads the descriptor and closes it at the end; null when there is no descriptor.
         */
        InputStream getInputStream();

        void release();
    }

    interface AssetResult extends FdResult {
    }

    interface GetFdForAssetResult extends AssetResult {
    }

    /**
     * Creates or replaces the item at the request's uri.
     */
    PendingResult<DataResult> putDataItem(HllApiClient client, PutDataRequest request);

    /**
     * The first item under the uri (see {@link #getDataItems}), or null.
     */
    PendingResult<DataResult> getDataItem(HllApiClient client, Uri uri);

    /**
     * All of the app's items.
     */
    PendingResult<DataItemBuffer> getDataItems(HllApiClient client);

    /**
     * Deletes the items under the uri: the one item of a "wear://node/path" uri, or the items with
     * the path on any node when the uri has no authority.
     */
    PendingResult<DeleteResult> deleteDataItems(HllApiClient client, Uri uri);

    /**
     * Same as {@link #deleteDataItems}.
     */
    PendingResult<DeleteResult> deleteDataItem(HllApiClient client, Uri uri);

    /**
     * Opens the content of a standalone asset; getFd or getInputStream must be checked for null
     * before reading.
     */
    PendingResult<GetFdForAssetResult> getFdForAsset(HllApiClient client, Asset asset);

    /**
     * Same as {@link #getFdForAsset(HllApiClient, Asset)} for an asset of a data item.
     */
    PendingResult<GetFdForAssetResult> getFdForAsset(HllApiClient client, DataItemAsset asset);

    /**
     * The returned Status tells whether the listener was registered.
     */
    PendingResult<Status> addListener(HllApiClient client, DataListener listener);

    /**
     * The returned Status tells whether the listener was removed.
     */
    PendingResult<Status> removeListener(HllApiClient client, DataListener listener);
}
