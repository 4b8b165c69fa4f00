/*
 * Handles data-layer events for the recorder sync path. isSyncUri matches the path built from
 * "recorder_data_sync" and "/sync_recorder". onDataEvent unpacks the "key_recorder" DataMap list,
 * plus one asset per entry under "asset_recorder0", "asset_recorder1" and so on. It builds
 * parallel lists of RecorderBean and Asset. When at least one entry arrived, it opens
 * RecorderActivity with flag "syncRecorder", which shows the syncing dialog and downloads the
 * assets.
 */
package com.renralia.companion.record;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.renralia.android.wearable.Asset;
import com.renralia.android.wearable.DataEvent;
import com.renralia.android.wearable.DataItem;
import com.renralia.android.wearable.DataMap;
import com.renralia.companion.CompanionApplication;
import com.renralia.watch.SyncDataHandler;
import com.renralia.wear.util.PathUtil;

import java.util.ArrayList;

/**
 * 录音监听类
 */

public class RecorderDataEventReceiver implements SyncDataHandler {

    @Override
    public boolean isSyncUri(Uri uri) {
        return uri != null && uri.getPath() != null && uri.getPath().equals(PathUtil.buildPath("recorder_data_sync", "/sync_recorder"));
    }

    @Override
    public void onDataEvent(DataEvent dataEvent) {
        Log.i("RecorderDataEventReceiver", "handleDataEvent: " + dataEvent.getDataItem().getUri().getPath());
        // The path is checked again here, so an event for any other path is ignored.
        if (dataEvent.getDataItem().getUri().getPath().equals(PathUtil.buildPath("recorder_data_sync", "/sync_recorder"))) {
            DataMap dataMap = DataItem.from(dataEvent.getDataItem()).getDataMap();
            ArrayList<DataMap> dataMaps = dataMap.getDataMapArrayList("key_recorder");
            ArrayList<RecorderBean> recorderList = new ArrayList<>();
            ArrayList<Asset> assetList = new ArrayList<>();
            for (int i = 0; i < dataMaps.size(); i++) {
                // Assets sit in the outer map under an index-suffixed key, so asset i lines up
                // with entry i, which RecorderActivity relies on when pairing the lists.
                Asset asset = dataMap.getAsset("asset_recorder" + i);
                String title = dataMaps.get(i).getString("recorderName");
                String time = dataMaps.get(i).getString("recorderTime");
                RecorderBean bean = new RecorderBean();
                bean.recorderName = title;
                bean.recorderTime = time;
                recorderList.add(bean);
                assetList.add(asset);
            }
            if (dataMaps != null && dataMaps.size() > 0) {
                Intent intent = new Intent(CompanionApplication.getInstance(), RecorderActivity.class);
                intent.putExtra("flag", "syncRecorder");
                intent.putExtra("recorderBeanList", recorderList);
                intent.putParcelableArrayListExtra("assetList", assetList);
                // NEW_TASK is needed because the activity is started from the application context
                // rather than from an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                CompanionApplication.getInstance().startActivity(intent);
            }
        }
    }

}
