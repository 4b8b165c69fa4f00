package com.renralia.speech.offline.action;

import com.renralia.be.speech.recognizer.jni.ACTION_CODE;
import com.renralia.speech.util.SpeechConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmsAction extends Action {
    private static final String TAG =
            SpeechConfig.TAG_PREFIX + SmsAction.class.getName();
    private String phoneNumber = "";
    private String contactName = "";
    private String pinyin = "";

    /**
     * Accepts the same codes as CallAction, and SMS as CALL. CALL fills contactName and the
     * placeholder pinyin, CALL_NUM fills phoneNumber, and any other code throws.
     */
    public SmsAction(ACTION_CODE code, String data) {
        if (ACTION_CODE.CALL.equals(code) || ACTION_CODE.SMS.equals(code)) {
            contactName = data;
            // placeholder, the real pinyin is not filled in
            pinyin = "Pls put pinyin here.";
        } else if (ACTION_CODE.CALL_NUM.equals(code)) {
            phoneNumber = data;
        } else {
            throw new RuntimeException(TAG + " Action code " + code + " is not supported in this task");
        }

        // Only actionName and task differ from CallAction; type and the query prefix are the same.
        super.type = "call_one";
        super.actionName = "com.renralia.semantic.action.SMS";
        super.task = "public.sms";
        super.query = "打电话给" + data;
    }

    @Override
    protected JSONArray buildDetails() throws JSONException {
        JSONArray details = new JSONArray();
        JSONObject obj = new JSONObject();
        obj.put("phoneNumber", phoneNumber);
        obj.put("name", contactName);
        obj.put("pinyin", pinyin);
        details.put(obj);
        return details;
    }

}
