/*
 * Handles watch messages by path, decoding each payload as UTF-8 JSON into a WatchFaceMessage. The
 * current-face and DIY-reply paths update WatchfaceStore and send local broadcasts. The
 * add-package path replaces the stored third-party face string and sends a system-wide broadcast,
 * and the remove-package path edits that stored string. Unknown paths are ignored, and each branch
 * catches and prints its own exceptions, so one bad message leaves the others unaffected.
 */
package com.renralia.watch.apps.watchface;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.renralia.companion.bean.WatchFaceMessage;
import com.renralia.companion.WatchfaceStore;
import com.renralia.watch.MessageListener;
import com.renralia.watch.MessageRouter;
import com.renralia.watch.common.JsonUtils;

public class WatchFaceMessageHandler implements MessageListener {

    @Override
    public void onMessageReceived(MessageRouter.MessageEvent messageEvent) {

        String path = messageEvent.getMessage().getPath();
        Context context = messageEvent.getContext();

        if (path.equals("/watchface/send_current_watch")){

            String message = readPayload(messageEvent);

            try {
                WatchFaceMessage watchFaceMessage = JsonUtils.fromJson(message, WatchFaceMessage.class);

                // Only a non-null face name is stored and broadcast; an empty string still passes
                // this check.
                if (watchFaceMessage.getMessage() != null) {
                    WatchfaceStore.get(context).setCurrentWatchface(watchFaceMessage.getMessage());
                    Intent intent = new Intent("action_current_watchface");
                    intent.putExtra("current_watchface_key",watchFaceMessage.getMessage());
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (path.equals("/watchface/digital_diy_rep")){

            String message = readPayload(messageEvent);

            try {
                WatchFaceMessage watchFaceMessage = JsonUtils.fromJson(message, WatchFaceMessage.class);

                if (watchFaceMessage.getDiyBackgroundIndex() != null) {
                    WatchfaceStore.get(context).setDigitalWatchfaceIndex(watchFaceMessage.getDiyBackgroundIndex());
                }

                // Sent after every successful parse, even when no index came with the reply.
                Intent intent = new Intent("action_digital_update_ok");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }  else if (path.equals("/watchface/send_add_watch_package")){

            String message = readPayload(messageEvent);

            try {
                WatchFaceMessage watchFaceMessage = JsonUtils.fromJson(message, WatchFaceMessage.class);

                // The store keeps the full message string. When a face was already stored, only
                // the last colon-separated entry is broadcast: "a/b:c/d" broadcasts "c/d".
                if(!TextUtils.isEmpty(watchFaceMessage.getMessage())) {
                    String thirdPackageName = watchFaceMessage.getMessage();
                    String oldThirdPackageName = WatchfaceStore.get(context).getThirdWatchface();
                    if (!TextUtils.isEmpty(oldThirdPackageName)) {
                        String[] temp = watchFaceMessage.getMessage().split(":");
                        thirdPackageName = temp[temp.length - 1];
                    }

                    // Replaces the old stored value rather than appending to it.
                    WatchfaceStore.get(context).setThirdWatchface(watchFaceMessage.getMessage());
                    Intent intent = new Intent();
                    intent.setAction("com.renralia.thirdwatchface.changed");
                    intent.putExtra("third_watchface_info", thirdPackageName);
                    // Unlike the other branches, this uses context.sendBroadcast, so it is not
                    // limited to this app's local broadcasts.
                    context.sendBroadcast(intent);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (path.equals("/watchface/send_remove_watch_package")){
            String wearRemoveJson = readPayload(messageEvent);

            try {
                WatchFaceMessage watchFaceMessage = JsonUtils.fromJson(wearRemoveJson, WatchFaceMessage.class);
                String nowThirdPackageName = WatchfaceStore.get(context).getThirdWatchface();

                // The stored value holds "pkg/name" entries joined by ":", and the removal message
                // names its package as "package:pkg".
                if(!TextUtils.isEmpty(nowThirdPackageName)) {
                    String[] temp = nowThirdPackageName.split("/");
                    // A single entry "a/b" splits into exactly two parts, whereas "a/b:c/d" splits
                    // into three, so only a lone matching entry clears the store here.
                    if(temp.length==2 && ("package:"+temp[0]).equals(watchFaceMessage.getPackageName())){
                        // 只有一个表盘
                        WatchfaceStore.get(context).setThirdWatchface("");
                    } else {
                        // 多个表盘
                        String[] array = nowThirdPackageName.split(":");
                        StringBuilder builder = new StringBuilder();
                        // Keeps every entry whose package differs from the one being removed. For
                        // "p1/A:p2/B", removing "package:p1" skips index 0, then keeps "p2/B" with
                        // no colon because it is the last entry.
                        for (int i=0; i<array.length; i++){
                            String[] temp2 = array[i].split("/");
                            if(!watchFaceMessage.getPackageName().equals("package:"+temp2[0])){
                                builder.append(array[i]);
                                if(i != array.length - 1)builder.append(":");
                            }
                        }
                        WatchfaceStore.get(context).setThirdWatchface(builder.toString());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Returns the bytes decoded as UTF-8; on an exception it prints the trace and returns null,
     * which is then passed on to fromJson.
     */
    private String readPayload(MessageRouter.MessageEvent into) {
        final byte[] bytes = into.getMessage().getData();
        String result = null;
        try{
            result = new String(bytes,"UTF-8");
        } catch (Exception e){
            e.printStackTrace();
        }

        return result;
    }
}
