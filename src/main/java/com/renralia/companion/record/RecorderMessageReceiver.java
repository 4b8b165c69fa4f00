/*
 * Answers the watch's check_data message. An empty payload opens RecorderActivity with flag
 * "enterRecorder". Otherwise the payload is deserialized into fixed-layout entries, and each
 * entry's size is compared with the local .amr file size. The title and time of every mismatch go
 * back on check_finish, or an empty string when every size matches.
 */
package com.renralia.companion.record;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.renralia.companion.CompanionApplication;
import com.renralia.watch.MessageListener;
import com.renralia.watch.MessageRouter.MessageEvent;
import com.renralia.watch.WatchMessenger;
import com.renralia.wear.util.ContactListSerializer;

import java.util.ArrayList;
import java.util.List;

/**
 * 录音文件对比监听类
 */

public class RecorderMessageReceiver implements MessageListener {

    private Context context;

    @Override
    public void onMessageReceived(MessageEvent event) {
        String path = event.getMessage().getPath();
        String strData = new String(event.getMessage().getData());
        // The context is kept from the latest event and used to build the intent and read file
        // sizes.
        context = event.getContext();
        Log.d("RecorderMessageReceiver", " dispatchMessage path:" + path + " , data:" + strData);
        if ("/recorder_data_check/check_data".equals(path)) {
            if (TextUtils.isEmpty(strData)) {
                Intent intent = new Intent(context, RecorderActivity.class);
                intent.putExtra("flag", "enterRecorder");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                CompanionApplication.getInstance().startActivity(intent);
            } else {
                /**数据不为空则开始对比**/
                List<String> recorders = new ArrayList<>();
                List<String> beans = ContactListSerializer.deserialize(event.getMessage().getData());
                for (String str : beans) {
                    // Each entry holds a title in characters 0 to 14, a time in characters 15 to
                    // 22, and a decimal size after that. A 26-character entry has a 3-digit size,
                    // and an entry shorter than 23 characters throws.
                    String recorderTitle = str.substring(0, 15);
                    String recorderTime = str.substring(15, 23);
                    long recorderSize = Long.parseLong(str.substring(23));
                    long fileSize = RecordFileUtil.getFileSize(context, recorderTitle + ".amr");
                    if (fileSize != recorderSize) {
                        // The 23-character title-and-time key, without the size, is what goes back
                        // to the watch.
                        recorders.add(recorderTitle + recorderTime);
                    }
                }
                if (recorders.size() > 0) {
                    WatchMessenger.getInstance().sendMessage("/recorder_data_check/check_finish", ContactListSerializer.serialize(recorders));
                } else {
                    WatchMessenger.getInstance().sendMessage("/recorder_data_check/check_finish", "");
                }
            }
        }
    }

}
