package com.renralia.standin;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the WeChat device platform (wechat-platform.example, which stubs/hosts maps to
 * 127.0.0.6), on port 80. /services/pedometer/auth?mac= gives the watch's device id (the same for
 * a MAC each time) and a new ticket, as {"deviceInfo":{deviceId, ticket}}. /services/pedometer/steps
 * takes a JSON body {deviceId, steps, version} and keeps it when it issued that device id
 * ({"status":"success"}), else answers {"status":"error","err_code":1}.
 */
public class WechatPlatform extends JsonServer {
    public final List<String> macs = new CopyOnWriteArrayList<>();
    public final Map<String, String> devices = new ConcurrentHashMap<>();
    /** The last steps upload of each device id. */
    public final Map<String, JSONObject> steps = new ConcurrentHashMap<>();

    public WechatPlatform() throws IOException {
        super("127.0.0.6");
        server.createContext("/services/pedometer/auth", exchange -> {
            String mac = query(exchange).get("mac");
            macs.add(mac);
            JSONObject deviceInfo = new JSONObject();
            deviceInfo.put("deviceId", devices.computeIfAbsent(mac, key -> "wx_" + key.toLowerCase()));
            deviceInfo.put("ticket", UUID.randomUUID().toString());
            JSONObject result = new JSONObject();
            result.put("deviceInfo", deviceInfo);
            answer(exchange, result.toJSONString());
        });
        server.createContext("/services/pedometer/steps", exchange -> {
            JSONObject upload = JSONObject.parseObject(body(exchange));
            String deviceId = upload.getString("deviceId");
            if (devices.containsValue(deviceId)) {
                steps.put(deviceId, upload);
                answer(exchange, "{\"status\":\"success\"}");
            } else {
                answer(exchange, "{\"status\":\"error\",\"err_code\":1}");
            }
        });
        server.start();
    }
}
