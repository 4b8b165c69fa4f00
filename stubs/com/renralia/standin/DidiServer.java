package com.renralia.standin;

import com.alibaba.fastjson.JSONObject;
import com.renralia.watch.common.ByteEncoder;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the taxi service's phone upload (m.companion.example, which stubs/hosts maps to
 * 127.0.0.5): .../didi/phone_upload on port 80 takes a JSON body {user_id, phone}, keeps the phone
 * by user id and answers {"status":"success"} wrapped by ByteEncoder, as the app reads it.
 */
public class DidiServer extends JsonServer {
    public final Map<String, String> phones = new ConcurrentHashMap<>();

    public DidiServer() throws IOException {
        super("127.0.0.5");
        server.createContext("/route/one-box/public.taxi/api/extra/didi/phone_upload", exchange -> {
            JSONObject upload = JSONObject.parseObject(body(exchange));
            phones.put(upload.getString("user_id"), upload.getString("phone"));
            answer(exchange, "application/octet-stream", ByteEncoder.encode("{\"status\":\"success\"}"));
        });
        server.start();
    }
}
