/*
 * Fills a QaRequest from the watch's query: the keyword becomes the query, and the device id, this
 * app's version code and a new random message id are added on each call; nothing is sent from
 * here.
 */
package com.renralia.watch.net;

import android.content.Context;
import android.content.pm.PackageManager;

import com.renralia.speech.util.DeviceIdUtil;
import com.renralia.wear.voicesearch.QueryParam;

import java.util.UUID;

/**
 * Builds the QA request for a question the watch sent.
 */
public class QaRequestBuilder {

    /**
     * @param location the place the question is asked from, or null when unknown
     * @param task the search task, such as "help"
     */
    public static QaRequest build(Context context, QueryParam param, String location, String task) {
        QaRequest request = new QaRequest();
        request.task = task;
        request.query = param.keyword;
        // Keeps the address non-null, in line with the field's "" default.
        request.address = location == null ? "" : location;
        request.deviceId = DeviceIdUtil.getDeviceId(context);
        request.version = String.valueOf(getVersionCode(context));
        request.msgId = UUID.randomUUID().toString();
        return request;
    }

    /**
     * Reads this app's own version code; 0 when the package manager cannot find the package, so
     * build always gets a value.
     */
    private static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
