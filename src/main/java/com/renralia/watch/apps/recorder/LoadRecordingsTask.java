/*
 * Loads voice recordings from the wearable data layer in the background and hands them to a
 * callback on the main thread. doInBackground delegates to loadRecordings, which fetches every
 * data item. It keeps those whose path starts with voice_recorder, that carry a file asset, and
 * whose non-empty title resolves inside the local recordings directory. It writes each missing
 * file to disk. onPostExecute passes the list, which may be null, to deliverResult.
 */
package com.renralia.watch.apps.recorder;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.renralia.android.wearable.DataEntry;
import com.renralia.android.wearable.DataItem;
import com.renralia.android.wearable.DataItemBuffer;
import com.renralia.android.wearable.DataMap;
import com.renralia.android.wearable.Wearable;
import com.renralia.companion.WatchApiClient;
import com.renralia.wear.util.AssetUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LoadRecordingsTask extends AsyncTask<Void, Void, List<DataItem>> {

    private ResultCallback2 listener;

    @Override
    protected List<DataItem> doInBackground(Void... params) {
        return loadRecordings(params);
    }

    @Override
    protected void onPostExecute(List<DataItem> result) {
        deliverResult(result);
    }

    public LoadRecordingsTask(Context context, ResultCallback2 listener) {
        this.listener = listener;
    }

    private static boolean isRecordingItem(DataEntry entry) {
        return isInFolder(entry.getUri(), "voice_recorder");
    }

    /**
     * Returns true only when the URI's first path segment equals folderName. For example,
     * /voice_recorder/a.amr matches "voice_recorder" but /x/voice_recorder/a.amr does not, and a
     * null URI or an empty name gives false.
     */
    public static boolean isInFolder(final Uri uri, final String folderName) {
        if (uri == null || TextUtils.isEmpty(folderName)) {
            return false;
        }
        List<String> pathSegments = uri.getPathSegments();
        return !pathSegments.isEmpty() && pathSegments.get(0).equals(folderName);
    }

    private static boolean isInsideDir(final File dir, final File file) {
        try {
            String base = dir.getCanonicalPath();
            String path = file.getCanonicalPath();
            // The separator is appended before the prefix test so a sibling such as
            // voice_recorder2 is not taken as inside voice_recorder. Canonical paths resolve ".."
            // in the title first, and an I/O error counts as outside.
            return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }


    protected List<DataItem> loadRecordings(final Void... uris) {
        // A cancelled task returns null without querying the data layer.
        if (isCancelled()) {
            Log.w("VoiceRecorderLoadTask", "task is cancelled!");
            return null;
        }

        List<DataItem> items = null;

        final File voiceRecorderDir = new File(FileUtils.recordingsPath);

        // await blocks this background thread until the data layer answers.
        DataItemBuffer buffer = Wearable.dataApi.getDataItems(WatchApiClient.getClient()).await();
        if (!buffer.getStatus().isSuccess()) {
            if (Log.isLoggable("VoiceRecorderLoadTask", 6)) {
                Log.e("VoiceRecorderLoadTask", "get dataitem filed");
            }
            // On failure the buffer is released and null is returned, so the callback can receive
            // null rather than an empty list.
            buffer.release();
            return null;
        }

        items = new ArrayList<>();
        final Iterator<DataEntry> iterator = buffer.iterator();
        while (iterator.hasNext()) {
            DataEntry frozenItem = iterator.next();
            if (frozenItem != null && isRecordingItem(frozenItem)) {
                DataItem item = DataItem.fromEntry(frozenItem);
                DataMap dataMap = item.getDataMap();
                if (dataMap != null && dataMap.getAsset("file") != null) {
                    if (!TextUtils.isEmpty(dataMap.getString("title"))) {
                        File file = new File(voiceRecorderDir, dataMap.getString("title"));
                        if (!isInsideDir(voiceRecorderDir, file)) {
                            Log.w("VoiceRecorderLoadTask", "invalid title, skipping item");
                            continue;
                        }
                        // The item is listed before its file is written, and an existing file with
                        // the same title is kept rather than overwritten from the asset.
                        items.add(item);
                        if (!file.exists()) {
                            AssetUtils.saveToFile(WatchApiClient.getClient(), dataMap.getAsset("file"), file);
                        }
                    }
                }
            }
        }

        return items;
    }

    protected void deliverResult(List<DataItem> items) {
        // A task cancelled by this point never reaches the listener.
        if (isCancelled()) {
            return;
        }

        listener.onResult(items);
    }

    public interface ResultCallback2 {
        void onResult(List<DataItem> result);
    }
}
