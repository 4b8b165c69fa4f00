/*
 * A plain data holder that a JSON serializer turns into the request body; every field starts as ""
 * so an unset field goes out as an empty string, not as null.
 */
package com.renralia.watch.net;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * The body of a question to the search server's QA endpoint (https://ServerConfig.HOST/search/qa/),
 * sent as JSON. Its fields follow the onebox requests of the same server.
 */
public class QaRequest {
    public String task = "";
    public String query = "";
    /**
     * The place the question is asked from; "" when unknown.
     */
    public String address = "";
    /**
     * The annotation renames this field to "device_id" in the JSON output, and msgId below
     * likewise becomes "msg_id"; the other fields keep their own names.
     */
    @JSONField(name = "device_id")
    public String deviceId = "";
    /**
     * The app's version code.
     */
    public String version = "";
    /**
     * A fresh id for each request.
     */
    @JSONField(name = "msg_id")
    public String msgId = "";

    @Override
    public String toString() {
        return "QaRequest[task=" + task + ", query=" + query + ", address=" + address
                + ", deviceId=" + deviceId + ", version=" + version + ", msgId=" + msgId + "]";
    }
}
