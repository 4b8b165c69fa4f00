package com.android.score.callback;

import com.android.score.response.BaseResponse;

/**
 * Stand-in for the report SDK's callback: told when a report starts, of the server's answer, and
 * when the report is done.
 */
public interface ReportCallback {
    void onResponse(BaseResponse response);

    void onStart();

    void onComplete();
}
