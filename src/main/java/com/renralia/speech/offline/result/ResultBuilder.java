/*
 * Turns one Action into the result string: status "success" plus a content payload. The payload
 * holds task, query, an empty msg_id, the action's data array, its semantic block when that is not
 * null, and confidence 0.0. A JSONException is logged and the partly built object is still
 * returned. A RuntimeException from a missing task or query passes out of toJson.
 */
package com.renralia.speech.offline.result;

import android.util.Log;

import com.renralia.speech.offline.action.Action;
import com.renralia.speech.util.SpeechConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class ResultBuilder {
	private static final String TAG =
		SpeechConfig.TAG_PREFIX + ResultBuilder.class.getName();
	
	private Action analyzer = null;
	
	public ResultBuilder(Action analyzer) {
		this.analyzer = analyzer;
		if (this.analyzer == null)
			throw new RuntimeException(TAG + " OfflineQueryAnalyzer is not set");
	}
		
	public String toJson() {
		JSONObject mJsonStr = new JSONObject();
		try {
			mJsonStr.put("status", "success");
			// If buildPayload throws a JSONException, status stays "success" and content is left
			// out.
			mJsonStr.put("content", buildPayload());
		} catch (JSONException je) {
			Log.e(TAG, "Error occurs during building onebox result" + je.toString());
		}
		return mJsonStr.toString();
	}
	
	private JSONObject buildPayload() throws JSONException {
		JSONObject payload = new JSONObject();
		payload.put("task", analyzer.getTask());
		payload.put("query", analyzer.getQuery());
		payload.put("msg_id", "");
		payload.put("data", analyzer.buildData());
		// OpenAppAction returns null here, so its payload has no semantic key.
		JSONObject semantic = analyzer.buildSemantic();
		if (semantic != null)	{
			payload.put("semantic", semantic);
		}
		payload.put("confidence", 0.0);
		return payload;
	}
}
