/*
 * Action for opening an app, accepted only for OPEN_APP. It leaves actionName null. buildSemantic
 * is overridden to return null, so it never reaches getAction, and ResultBuilder leaves the
 * semantic key out.
 */
package com.renralia.speech.offline.action;

import com.renralia.be.speech.recognizer.jni.ACTION_CODE;
import com.renralia.speech.util.SpeechConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class OpenAppAction extends Action{

	private static final String TAG =
			SpeechConfig.TAG_PREFIX + OpenAppAction.class.getName();
	private String appName = null;

	public OpenAppAction(ACTION_CODE code, String data) {
		if (!ACTION_CODE.OPEN_APP.equals(code))	{
			throw new RuntimeException(TAG + " Action code " + code + " is not supported in this task");
		}

		appName = data;
		super.type = "control_one";
		super.task = "public.control";
		super.query = "打开" + data;
	}

	/**
	 * Returns flat params, with action fixed to 1 and object set to the app name, in place of the
	 * base class's details array.
	 */
	@Override
	protected JSONObject buildParams() throws JSONException {
		JSONObject obj = new JSONObject();
		obj.put("action", 1);
		obj.put("object", appName);
		return obj;
	}
	
	@Override
	public JSONObject buildSemantic() {
		// no semantic block for this task
		return null;
	}
}
