/*
 * Reads every data item from the wearable data API on a background thread, keeps those under the
 * peer node's authority whose path matches the "watch_face" feature, and turns them into
 * WatchFaceInfo objects. When no peer id was supplied, it resolves one from the connected nodes
 * and hands the resolved id back with the result. doInBackground always returns a
 * WatchFaceLoadResult, with a null face list when the task was already cancelled or the read
 * failed. onPostExecute calls LoadCallback only when the task was not cancelled.
 */
package com.renralia.companion.watchface;

import android.content.ComponentName;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;

import com.renralia.android.common.api.HllApiClient;
import com.renralia.android.wearable.DataItem;
import com.renralia.android.wearable.DataItemBuffer;
import com.renralia.android.wearable.NodeApi;
import com.renralia.android.wearable.Wearable;
import com.renralia.companion.WatchApiClient;
import com.renralia.companion.common.DebugLog;
import com.renralia.wear.util.PathUtil;
import com.renralia.wear.watchface.WatchFaceInfo;

import java.util.ArrayList;
import java.util.List;

public class WatchFaceLoadTask extends AsyncTask<Void, Void, WatchFaceLoadResult> {

    private static final String TAG = "WatchFaceLoadTask";
    private Context context;
    private HllApiClient apiClient;
    private LoadCallback callback;
    private String peerNodeId;

    public WatchFaceLoadTask(Context context, HllApiClient apiClient, LoadCallback callback, String peerNodeId) {
        this.context = context;
        this.apiClient = apiClient;
        this.callback = callback;
        this.peerNodeId = peerNodeId;
    }

    private Pair<List<WatchFaceInfo>, List<ComponentName>> loadWatchFaces() {
        // Stops before the blocking calls when the task was cancelled before it started running.
        if (isCancelled()) {
            Log.w(TAG, "task is cancelled!");
            return null;
        }
        // await blocks, which is allowed only because this runs in doInBackground. On failure the
        // buffer is released and null is returned.
        DataItemBuffer dataItemsResult = Wearable.dataApi.getDataItems(apiClient).await();
        if (!dataItemsResult.getStatus().isSuccess()) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "get dataitem filed");
            }
            dataItemsResult.release();
            return null;
        }

        // Falls back to the first connected node when no peer is known yet

        if (peerNodeId == null) {
            NodeApi.GetConnectedNodesResult res = Wearable.nodeApi.getConnectedNodes(
                    WatchApiClient.getClient()
            ).await();
            // The peer id is set only when the query succeeds with at least one node. Otherwise it
            // stays null, no item can match below, and the list comes back empty.
            if (res.getStatus().isSuccess() && res.getNodes().size() > 0) {
                peerNodeId = Wearable.nodeApi.getConnectedNodes(
                        WatchApiClient.getClient()).await().getNodes().get(0).getId();
            }
        }

        final List<WatchFaceInfo> watchFaces = new ArrayList<>();
        for (DataItem item : dataItemsResult) {
            if(item !=null)
            DebugLog.logFormatted(TAG, peerNodeId + ", " + item.getUri());
            if (item != null) {
                // An item counts only when its URI authority equals the peer id and its path has
                // the watch_face feature, so items from other nodes are skipped.
                if (peerNodeId != null && peerNodeId.equals(item.getUri().getAuthority()) && isWatchFaceItem(item)) {
                    WatchFaceInfo info = WatchFaceInfo.fromDataItem(context, item);
                    // Deleted faces are left out of the list but still logged.
                    if (info != null && !info.isDeleted()) {
                        watchFaces.add(info);
                    }
                    if (info != null) {
                        DebugLog.logFormatted(TAG, "watchface: \n\t" + info);
                    }
                }
            }
        }

        // The second element is always null, so no hidden components come from this task.
        return Pair.create(watchFaces, null);
    }

    private static boolean isWatchFaceItem(DataItem item) {
        return PathUtil.matchesFeature(item.getUri(), "watch_face");
    }

    /**
     * Task specific method to load the data. This method is executed on a background thread.
     */
    @Override
    protected WatchFaceLoadResult doInBackground(Void... params) {
        Pair<List<WatchFaceInfo>, List<ComponentName>> data = loadWatchFaces();
        // Only the face list is carried over. A null pair, from cancellation or a failed read,
        // becomes a result whose list is null.
        return data != null
                ? new WatchFaceLoadResult(data.first, null)
                : new WatchFaceLoadResult((List<WatchFaceInfo>) null, null);
    }

    /**
     * Method to deliver the result of the load. This method is executed on the UI thread.
     */
    @Override
    protected void onPostExecute(WatchFaceLoadResult result) {
        // A cancelled task delivers nothing, so the activity never receives a result after
        // cancelLoading.
        if (!isCancelled()) {
            callback.onWatchFacesLoaded(result, peerNodeId);
        }
    }

    /**
     * Callback invoked when the loading of the watch faces has been completed.
     */
    public interface LoadCallback {
        /**
         * Indicates that the loading of watch faces has been completed and the data is now ready.
         */
        void onWatchFacesLoaded(WatchFaceLoadResult result, String peerId);
    }
}
