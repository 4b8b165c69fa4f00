package com.android.score;

import android.content.Context;

import com.android.score.callback.ReportCallback;
import com.android.score.response.BaseResponse;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the report SDK's sending half. The code names no report server, so none is
 * reached: each report the watch hands on is kept in {@link #reports}, and the callback is told
 * that it started, was answered and completed.
 */
public class ReportService {
    public static final List<String> reports = new CopyOnWriteArrayList<>();

    public static void reportWearInfo(Context context, String reportData, ReportCallback callback) {
        callback.onStart();
        reports.add(reportData);
        callback.onResponse(new BaseResponse());
        callback.onComplete();
    }
}
