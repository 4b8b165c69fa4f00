/*
 * Forwards report payloads from the watch to ReportService.reportWearInfo and answers the watch
 * with "OK" on /report/hll_report_result.
 */
package com.renralia.watch.apps.report;

import android.content.Context;
import android.util.Log;

import com.android.score.ReportService;
import com.android.score.callback.ReportCallback;
import com.android.score.response.BaseResponse;
import com.renralia.android.wearable.MessageEvent;
import com.renralia.watch.MessageListener;
import com.renralia.watch.MessageRouter;
import com.renralia.watch.WatchMessenger;

public class ReportMessageReceiver implements MessageListener {
    protected Context context;

    public ReportMessageReceiver(Context context) {
        this.context = context;
    }

    @Override
    public void onMessageReceived(MessageRouter.MessageEvent event) {
        MessageEvent message = event.getMessage();
        final String path = message.getPath();
        String reportData = new String(message.getData());
        Log.d("HllReport", "receiveMessage : " + reportData + " path--->:" + path);

        if (path.equals("/report/hll_wear_report")) {
            // The callback ignores every stage, and the OK reply is sent as soon as this call
            // returns, so it does not depend on the report's response.
            ReportService.reportWearInfo(context, reportData, new ReportCallback() {
                @Override
                public void onResponse(BaseResponse response) {

                }

                @Override
                public void onStart() {

                }

                @Override
                public void onComplete() {

                }
            });
            WatchMessenger.getInstance().sendMessage("/report/hll_report_result", "OK");
        }
    }

}
