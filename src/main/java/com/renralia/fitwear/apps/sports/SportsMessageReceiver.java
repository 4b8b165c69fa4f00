/*
 * Handles watch messages on the "/sports/push" path by deserializing the payload into JSON
 * strings, turning them into ActionTable objects and uploading them through SportStorage at most
 * once per day. That daily limit rests on the "push_date" preference, which SportStorage writes
 * only after a fully successful upload.
 */
package com.renralia.fitwear.apps.sports;

import android.content.Context;
import android.util.Log;

import com.renralia.watch.MessageListener;
import com.renralia.watch.MessageRouter;
import com.renralia.wear.util.ContactListSerializer;

import java.util.List;

public class SportsMessageReceiver implements MessageListener {
    private Context context;

    @Override
    public void onMessageReceived(MessageRouter.MessageEvent event) {
        Log.d("SportsMessageReceiver", "receiver sports info:" + event.getMessage().getPath());
        // Kept in a field so processMessage can hand it to SportStorage; every new message
        // replaces it.
        this.context = event.getContext();
        processMessage(event.getMessage().getSourceNodeId(), event.getMessage().getPath(), event.getMessage().getData());
    }

    //处理收到的信息.
    private void processMessage(String node, String path, byte[] data) {
        Log.d("SportsMessageReceiver", "processMessageEvent message receiver node；" + node);
        Log.d("SportsMessageReceiver", "processMessageEvent message receiver path；" + path);
        if (data != null) {
            new String(data);
        }
        if (path.equals("/sports/push")) {
            List<String> apps = ContactListSerializer.deserialize(data);
            //每一天只push一次
            String pushDate = SportStorage.getPref(context, "sport_info", "push_date");
            // If push_date already holds yesterday's yyyyMMdd string the push is skipped; if it is
            // missing or holds an older day, the actions upload, and after all of them succeed
            // later pushes that day are skipped.
            if (pushDate == null || pushDate.equals("") || !pushDate.equals(SportStorage.daysAgoDate(1))) {
                Log.d("SportsMessageReceiver", "push to room.");
                List<ActionTable> list = JsonUtils.parseJsonList(apps, ActionTable.class);
                SportStorage.uploadActions(context, list);
            } else {
                Log.d("pushDate", pushDate);
            }
        }
    }
}
