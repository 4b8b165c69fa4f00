/*
 * Links a taxi flow on the watch to a web ordering service. Each incoming message holds a JSON
 * TaxiContext whose step chooses an action: answer the watch, open the code prompt, create an
 * order or cancel one. Every reply to the watch goes on "/taxi/create_order" as JSON holding
 * "step" plus extras, and step 9 always carries an errmsg. After an order is created, order_check
 * is polled every 2 seconds while it reports step 0 with status success. Polling ends on driver
 * details (step 4), any other answer, a network error, the shared canceled flag, or after 90
 * seconds, which sends step 5 and cancels the order.
 */
package com.renralia.fitwear.apps.taxi;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.alibaba.fastjson.JSONObject;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.renralia.companion.CompanionApplication;
import com.renralia.companion.taxi.TaxiConfirmCodeActivity;
import com.renralia.log.Logger;
import com.renralia.watch.MessageRouter;
import com.renralia.watch.MessageListener;
import com.renralia.watch.WatchMessenger;
import com.renralia.watch.common.ByteEncoder;
import com.renralia.watch.common.JsonUtils;
import com.renralia.watch.net.JsonRequest2;
import com.renralia.watch.support.DeviceInfo;

import java.util.HashMap;
import java.util.Map;

public class TaxiMessageReceiver implements MessageListener {
    /**
     * Shared by all requests from this receiver: cancelOrder sets it, requestOrder clears it, and
     * checkOrderStatus reads it before each poll.
     */
    private boolean canceled = false;

    @Override
    public void onMessageReceived(MessageRouter.MessageEvent event) {
        // The payload bytes are decoded with the platform default charset.
        TaxiContext taxiContext = JsonUtils.fromJson(new String(event.getMessage().getData()), TaxiContext.class);
        Logger.info("TaxiMessageReceiver", "receive message: " + JsonUtils.toJson(taxiContext));

        // Any status other than exactly "success", null included, sends step 9 with the context's
        // errorMessage and stops here.
        if (!"success".equals(taxiContext.status)) {
            Logger.info("TaxiMessageReceiver", "error onebox response");
            Map<String, String> params = new HashMap<String, String>();
            params.put("errmsg", taxiContext.errorMessage);
            WatchMessenger.getInstance().sendMessage("/taxi/create_order", buildParams(9, params));
            return;
        }

        Context context = event.getContext();

        // Step 7 is answered with an empty step 7 reply.
        if (7 == taxiContext.step) {
            Logger.info("TaxiMessageReceiver", "check status step");
            HashMap<String, String> params = new HashMap<String, String>();
            WatchMessenger.getInstance().sendMessage("/taxi/create_order", buildParams(7, params));
        } else if (1 == taxiContext.step) {
            Logger.info("TaxiMessageReceiver", "phone input step");
             Map<String, String> params = new HashMap<String, String>();
            params.put("errmsg", "在系统中未查询到对应的手机号");
            WatchMessenger.getInstance().sendMessage("/taxi/create_order", buildParams(9, params));
        } else if (2 == taxiContext.step) {
            Logger.info("TaxiMessageReceiver", "code input step");
            WatchMessenger.getInstance().sendMessage("/taxi/create_order", buildParams(2, new HashMap<String, String>()));
            showCodeInputPrompt(context);
        } else if (11 == taxiContext.step) {
            cancelOrder(context);
        } else if (10 == taxiContext.step) {
            requestOrder(context, taxiContext);
        } else {
            Logger.error("TaxiMessageReceiver", "unknown response: " + JsonUtils.toJson(taxiContext));
        }
    }

    private void showCodeInputPrompt(Context context) {
        Logger.info("TaxiMessageReceiver", "showCodeInputPrompt()");
        Intent intent = new Intent(context, TaxiConfirmCodeActivity.class);
        // Required when an activity is started from a Context that is not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private void cancelOrder(Context context) {
        // Set before the request goes out, so a pending poll stops at its next check even if the
        // cancel request fails.
        canceled = true;
        // The same device id is sent as user id by create, cancel and check, so the three requests
        // refer to one order.
        String uid = DeviceInfo.getInstance().generateDeviceId(context);
        JSONObject params = new JSONObject();
        params.put("user_id", uid);
        JsonRequest2 request = new JsonRequest2(Request.Method.POST,
                "http://m.service.example/route/one-box/public.taxi/api/extra/didi/order_cancel", params.toJSONString(),
                cancelOrderListener(), errorListener());
        ((CompanionApplication)context.getApplicationContext()).requestQueue.add(request);
    }

    private void requestOrder(Context context, TaxiContext taxiContext) {
        // Cleared so that an order created after an earlier cancel is still polled.
        canceled = false;
        String uid = DeviceInfo.getInstance().generateDeviceId(context);
        JSONObject params = new JSONObject();
        params.put("user_id", uid);
        // Only user_id goes to the server; taxiContext is only passed along to the listeners.
        JsonRequest2 request = new JsonRequest2(Request.Method.POST,
                "http://m.service.example/route/one-box/public.taxi/api/extra/didi/order_create", params.toJSONString(),
                createOrderListener(context, taxiContext), errorListener());
        ((CompanionApplication)context.getApplicationContext()).requestQueue.add(request);
    }

    private Response.Listener<byte[]> cancelOrderListener() {
        // A Handler built with no arguments binds to the calling thread's Looper, so responses are
        // handled on that thread, and the call throws on a thread without one.
        final Handler handler = new Handler();
        return new Response.Listener<byte[]>() {
            @Override
            public void onResponse(final byte[] src) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Raw response bytes pass through ByteEncoder.decode before they are
                        // parsed as JSON.
                        byte[] response = ByteEncoder.decode(src);
                        JSONObject json = JSONObject.parseObject(new String(response));
                        try {
                            // The result is only logged; the watch gets no message about the
                            // cancel.
                            if (!"success".equals(json.getString("status"))) {
                                Logger.warn("TaxiMessageReceiver", "Fail to cancel order, response is " + json);
                            }
                        } catch (Exception e) {
                            Logger.info("TaxiMessageReceiver", "Fail to cancel order, the response is " + json, e);
                        }
                    }
                });
            }
        };
    }

    private Response.Listener<byte[]> createOrderListener(final Context context, final TaxiContext taxiContext) {
        final Handler handler = new Handler();
        return new Response.Listener<byte[]>() {
            @Override
            public void onResponse(final byte[] src) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        byte[] response = ByteEncoder.decode(src);
                        JSONObject json = JSONObject.parseObject(new String(response));
                        try {
                            // Polling starts here, and the 90-second limit counts from this time.
                            if ("success".equals(json.getString("status"))) {
                                checkOrderStatus(context, System.currentTimeMillis(), taxiContext);
                            } else if (2 == json.getIntValue("step")) {
                                showCodeInputPrompt(context);
                                Map<String, String> params = new HashMap<String, String>();
                                params.put("is_reverify", "");
                                params.put("errmsg", json.getString("errmsg"));
                                WatchMessenger.getInstance().sendMessage("/taxi/create_order", buildParams(2, params));
                            } else {
                                Map<String, String> params = new HashMap<String, String>();
                                params.put("errmsg", json.getString("errmsg"));
                                WatchMessenger.getInstance().sendMessage("/taxi/create_order", buildParams(9, params));

                            }
                        } catch (Exception e) {
                            String errmsg = "Fail to create order, the response is " + json;
                            Logger.info("TaxiMessageReceiver", errmsg, e);
                        }
                    }
                });
            }
        };
    }

    private void checkOrderStatus(Context context, long timestamp, TaxiContext taxiContext) {
        // Checked before every poll, so a cancel stops polling at the next scheduled check.
        if (canceled) {
            Logger.info("TaxiMessageReceiver", "order is canceled");
            return;
        }

        // timestamp stays fixed from the first call through every poll; e.g. a poll due 90,000 ms
        // or more after order creation sends step 5 and cancels instead of querying.
        if (System.currentTimeMillis() - timestamp >= 90000) {
            Logger.info("TaxiMessageReceiver", "status check timeout");
            HashMap<String, String> params = new HashMap<String, String>();
            WatchMessenger.getInstance().sendMessage("/taxi/create_order", buildParams(5, params));
            cancelOrder(context);
            return;
        }

        String uid = DeviceInfo.getInstance().generateDeviceId(context);
        Logger.info("TaxiMessageReceiver", "userid=" + uid);
        String url = String.format("%s?userId=%s",
                "http://m.service.example/route/one-box/public.taxi/api/extra/didi/order_check", uid);
        // A GET request with an empty body; the user id goes in the query string.
        JsonRequest2 request = new JsonRequest2(Request.Method.GET,
                url, "", checkStatusListener(context, timestamp, taxiContext), errorListener());
        ((CompanionApplication)context.getApplicationContext()).requestQueue.add(request);
    }

    private Response.Listener<byte[]> checkStatusListener(final Context context,
                                                        final long timestamp,
                                                        final TaxiContext taxiContext) {
        final Handler handler = new Handler();
        return new Response.Listener<byte[]>() {
            @Override
            public void onResponse(final byte[] src) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        byte[] response = ByteEncoder.decode(src);
                        JSONObject json = JSONObject.parseObject(new String(response));
                        Logger.info("TaxiMessageReceiver", "response: " + json);

                        String params;
                        Map<String, String> map = new HashMap<String, String>();
                        // Step 4 means a driver was found; name, card and phone go to the watch as
                        // step 4.
                        if (json.getIntValue("step") == 4) {
                            Logger.info("TaxiMessageReceiver", "success step");
                            map.put("name", json.getString("name"));
                            map.put("card", json.getString("card"));
                            map.put("phone", json.getString("phone"));
                            params = buildParams(4, map);
                        } else if (json.getIntValue("step") == 0 && "success".equals(json.getString("status"))) {
                            Logger.info("TaxiMessageReceiver", "wait step");
                            map.put("driver_num", String.valueOf(json.getIntValue("driver_num")));
                            params = buildParams(0, map);
                        } else {
                            Logger.info("TaxiMessageReceiver", "something is wrong");
                            map.put("errmsg", json.getString("errmsg"));
                            params = buildParams(9, map);
                        }
                        // The watch gets one message for every poll.
                        WatchMessenger.getInstance().sendMessage("/taxi/create_order", params);

                        // keep polling while the order is still waiting for a driver
                        if (json.getIntValue("step") == 0 && "success".equals(json.getString("status"))) {
                            // The next poll runs 2000 ms later on the same handler with the
                            // original timestamp, so the canceled and timeout checks still apply.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    checkOrderStatus(context, timestamp, taxiContext);
                                }
                            }, 2000);
                        }
                    }
                });
            }
        };
    }

    private Response.ErrorListener errorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.info("TaxiMessageReceiver", "error listener ", error);
                Map<String, String> params = new HashMap<String, String>();
                params.put("errmsg", "网络状况不好");
                WatchMessenger.getInstance().sendMessage("/taxi/create_order", buildParams(9, params));
            }
        };
    }

    /**
     * Builds the JSON sent to the watch, e.g. step 0 with driver_num "3" gives
     * {"step":0,"driver_num":"3"}; an extras key named "step" would replace the step value.
     */
    private String buildParams(int step, Map<String, String> extras) {
        JSONObject params = new JSONObject();
        params.put("step", step);
        // extras must not be null; every caller here passes a map, which may be empty.
        for (String key : extras.keySet()) {
            params.put(key, extras.get(key));
        }
        return params.toJSONString();
    }
}
