/*
 * Action for a phone call, built from either a contact name (CALL) or a number (CALL_NUM).
 * Whichever of phoneNumber and contactName is not used stays an empty string. buildDetails reports
 * both fields, plus pinyin, in one detail object.
 */
package com.renralia.speech.offline.action;

import com.renralia.be.speech.recognizer.jni.ACTION_CODE;
import com.renralia.speech.util.SpeechConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CallAction extends Action {
	private static final String TAG =
			SpeechConfig.TAG_PREFIX + CallAction.class.getName();
	private String phoneNumber = "";
	private String contactName = "";
	private String pinyin = "";

	/**
	 * Any code other than CALL or CALL_NUM throws before the shared fields are set. The query is
	 * data after a fixed phrase, for either code.
	 */
	public CallAction(ACTION_CODE code, String data) {
		if (ACTION_CODE.CALL.equals(code)) {
			contactName = data;
			// placeholder, the real pinyin is not filled in
			pinyin = "Pls put pinyin here.";
		} else if (ACTION_CODE.CALL_NUM.equals(code)) {
			phoneNumber = data;
		} else {
			throw new RuntimeException(TAG + " Action code " + code + " is not supported in this task");
		}

		super.type = "call_one";
		super.actionName = "com.renralia.semantic.action.CALL";
		super.task = "public.call";
		super.query = "打电话给" + data;
	}

	/**
	 * Replaces the default empty detail; for example, CALL_NUM with "110" gives phoneNumber "110",
	 * name "" and pinyin "".
	 */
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
