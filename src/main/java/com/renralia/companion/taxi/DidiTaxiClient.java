/*
 * Wraps each taxi server call as a blocking HTTP GET to BASE_URL plus the call's name, with the
 * arguments as query parameters, and returns the body as text. Every request goes through get,
 * which turns any I/O failure into an errno -1 JSON text, so callers always receive parseable
 * text. Being network calls, they cannot run on Android's main thread. isSuccess and field read
 * that text for the few calls that return a single value.
 */
package com.renralia.companion.taxi;

import android.net.Uri;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The taxi server's calls. Each is synchronous and returns the server's JSON text, whose int
 * errno is 0 on success; a request that fails gives errno -1.
 */
public class DidiTaxiClient {
    private static final String TAG = "DidiTaxiClient";
    private static final String BASE_URL = "http://m.service.example/taxi/didi/";

    /** The order states posted with postOrder: aboard, and cancelled. */
    public static final int ORDER_STATE_ABOARD = 4;
    public static final int ORDER_STATE_CANCELLED = 7;

    /** A new order's id, or null when the server gives none. */
    public static String obtainOrderId(String phone, String lat, String lng, String startPoi, String endPoi) {
        // Only an errno of 0 yields the order_id field. Any other reply, including a failed
        // request, gives null.
        String result = get("order_id", "phone", phone, "lat", lat, "lng", lng, "start", startPoi, "end", endPoi);
        return isSuccess(result) ? field(result, "order_id") : null;
    }

    public static String submitReq(String lng, String lat, String orderId, int type, String startPoi, String endPoi,
            String phone, int tip) {
        // Numbers are sent as decimal text, and a null argument is left out of the query.
        return get("submit", "lng", lng, "lat", lat, "order_id", orderId, "type", String.valueOf(type),
                "start", startPoi, "end", endPoi, "phone", phone, "tip", String.valueOf(tip));
    }

    /** The taxi company's id of the order that submitReq's answer carries. */
    public static String getThirdOrderId(String result) {
        return field(result, "third_id");
    }

    public static String getNearby(String lng, String lat) {
        return get("nearby", "lng", lng, "lat", lat);
    }

    public static String postOrder(String orderId, String thirdId, int state) {
        return get("post_order", "order_id", orderId, "third_id", thirdId, "state", String.valueOf(state));
    }

    public static String getTaxiPos(String thirdId) {
        return get("taxi_pos", "third_id", thirdId);
    }

    public static String queryOrder(String orderId) {
        return get("query_order", "order_id", orderId);
    }

    public static String getOrderDetail(String id) {
        return get("order_detail", "id", id);
    }

    /** Has the server send the phone its SMS code. */
    public static void sendVerificationCode(String phone) {
        get("send_code", "phone", phone);
    }

    /** True when the code is the one the server sent to this phone. */
    public static boolean submitCode(String phone, String code) {
        // A failed request comes back with errno -1, so it reads the same as a wrong code.
        return isSuccess(get("submit_code", "phone", phone, "code", code));
    }

    private static boolean isSuccess(String result) {
        try {
            // A reply without an int errno throws JSONException and counts as failure, so
            // {"ok":true} gives false.
            return result != null && new JSONObject(result).getInt("errno") == 0;
        } catch (JSONException e) {
            return false;
        }
    }

    private static String field(String result, String name) {
        try {
            // optString returns the null fallback when the field is absent, and null or malformed
            // text also gives null through the catch.
            return new JSONObject(result).optString(name, null);
        } catch (JSONException | NullPointerException e) {
            return null;
        }
    }

    /** GETs the call with the given name and value pairs; a null value is left out. */
    private static String get(String call, String... params) {
        // params must alternate name and value, and the builder encodes each pair: ("id", "7")
        // adds the query id=7.
        Uri.Builder uri = Uri.parse(BASE_URL + call).buildUpon();
        for (int i = 0; i < params.length; i += 2) {
            if (params[i + 1] != null) {
                uri.appendQueryParameter(params[i], params[i + 1]);
            }
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri.build().toString()).openConnection();
            // Ten-second limits on connecting and on reading keep a dead server from blocking the
            // caller indefinitely.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // HttpURLConnection throws here for an error status such as 404, so those replies also
            // take the errno -1 path.
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read returns -1 at the end of the stream, which ends the loop.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            // The body is decoded as UTF-8 whatever charset the server declares.
            return out.toString("UTF-8");
        } catch (IOException e) {
            Log.e(TAG, call + " failed", e);
            // A timeout, for example, gives {"errno":-1,"errmsg":"SocketTimeoutException"}.
            return "{\"errno\":-1,\"errmsg\":\"" + e.getClass().getSimpleName() + "\"}";
        } finally {
            if (connection != null) {
                // Runs on success and on failure alike, releasing the connection.
                connection.disconnect();
            }
        }
    }
}
