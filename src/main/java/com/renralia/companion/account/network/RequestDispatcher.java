/*
 * Sends a RequestBean through the application's shared Volley queue. It fails fast when offline,
 * adds the app key to GET URLs, and queues a CallbackRequest. That request's parser turns the
 * response text into the bean's declared response class with fastjson. Results and failures reach
 * the caller only through the ResponseCallback passed to send.
 */
package com.renralia.companion.account.network;

import android.app.Activity;
import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.renralia.companion.CompanionApplication;
import com.renralia.companion.R;
import com.renralia.companion.account.network.api.RequestBean;
import com.renralia.companion.common.DebugLog;
import com.renralia.watch.common.NetworkUtils;

public class RequestDispatcher {

    public static <K extends RequestBean<T>, T> void send(Activity activity, K request, CallbackRequest.ResponseCallback<T> callback) {
        RequestQueue requestQueue = CompanionApplication.getInstance().requestQueue;
        if (requestQueue == null) {
            // The queue lives on the application object and must be set up before any request is
            // sent.
            throw new RuntimeException("RequestQueue is null, app not initialized!");
        }
        Context context = CompanionApplication.getInstance();
        if (!NetworkUtils.isNetworkAvailable(context)) {
            if (callback != null) {
                // Offline errors are reported at once and always claim the Activity is valid,
                // without checking it.
                callback.onError(new VolleyError(context.getString(R.string.tips_network_unavailable)), true);
            }
            return;
        }
        int method = request.method();
        String url = request.url();
        String contentType = request.contentType();
        byte[] body = request.body();
        // Only GET adds the key, and it goes on the URL; POST bodies carry none. For example, a
        // URL ending in "config" gets "?appkey=", while one ending in "auth?mac=x" gets
        // "&appkey=".
        if (method == Request.Method.GET) {
            if (url.contains("?")) {
                url += "&appkey=" + request.getAppkey();
            } else {
                url += "?appkey=" + request.getAppkey();
            }
        }
        DebugLog.logFormatted("RestApiManager", "RestApiManager request:" +
                "\n\tmethod = " + method +
                "\n\turl = " + url +
                "\n\tcontentType = " + contentType +
                "\n\tbody = " + body);
        requestQueue.add(new CallbackRequest<T>(activity, method, url, contentType, body, callback) {
            @Override
            protected Response<T> parseNetworkResponse(NetworkResponse response) {
                try {
                    // Decodes with the charset named in the response headers, falling back to
                    // Volley's default when none is given.
                    String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                    DebugLog.logFormatted("RestApiManager", "response data = " + jsonString);
                    Object object = JSON.parseObject(jsonString, request.genericType());
                    return Response.success((T) object, HttpHeaderParser.parseCacheHeaders(response));
                } catch (Exception e) {
                    // Any decode or parse failure becomes an error response, which deliverError
                    // reports with this exception's message.
                    return Response.error(new VolleyError(e.getMessage()));
                }
            }
        });
    }

}
