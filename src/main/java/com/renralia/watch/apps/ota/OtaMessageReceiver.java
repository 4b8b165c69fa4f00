/*
 * Handles OTA requests from the watch whose payload is a JSON object in text form. A download
 * request starts a download from its "url" field. An update request checks the given "version" as
 * a wear update. Other paths are ignored.
 */
package com.renralia.watch.apps.ota;

import android.util.Log;

import com.renralia.companion.message.MessageSender;
import com.renralia.companion.ota.OtaUpdateManager;
import com.renralia.watch.MessageListener;
import com.renralia.watch.MessageRouter;

import org.json.JSONException;
import org.json.JSONObject;

public class OtaMessageReceiver implements MessageListener {
    private static String TAG = "OtaMessageReceiver";
    @Override
    public void onMessageReceived(MessageRouter.MessageEvent event) {
        String msgPath = event.getMessage().getPath();
        // The payload is decoded before the path is checked, so every message reaching this
        // listener is logged in full.
        final String message = new String(event.getMessage().getData());
        Log.d(TAG, " dispatchMessage path:" + msgPath + " , data:" + message);
        if ("/ota/ota_download_req".equals(msgPath)) {
            try {
                JSONObject json = new JSONObject(message);
                String url = json.getString("url");
                OtaUpdateManager.getInstance().startDownload(url);
            } catch (JSONException e) {
                Log.d(TAG, e.getMessage(), e);
                // Only download errors are reported back through MessageSender, with the raw
                // payload attached; update-check errors are just printed.
                MessageSender.sendError(event.getContext(),e,"data:"+message);
            }
        } else if ("/ota/ota_update_req".equals(msgPath) ){
            try {
                final JSONObject json = new JSONObject(message);
                String version = json.getString("version");
                OtaUpdateManager.getInstance().checkUpdate(version, OtaUpdateManager.UPDATE_TYPE.WEAR);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

}
