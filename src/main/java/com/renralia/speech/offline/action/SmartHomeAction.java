/*
 * Action for a voice command, accepted only for VOICE_ACTIONS. It keeps the base buildData and
 * buildSemantic. Its type is an empty string, which passes getType's null check, and the raw data
 * becomes the query.
 */
package com.renralia.speech.offline.action;

import com.renralia.be.speech.recognizer.jni.ACTION_CODE;
import com.renralia.speech.util.SpeechConfig;

public class SmartHomeAction extends Action {
	private static final String TAG =
			SpeechConfig.TAG_PREFIX + SmartHomeAction.class.getName();
	public SmartHomeAction(ACTION_CODE code, String data) {
		if (!ACTION_CODE.VOICE_ACTIONS.equals(code)) {
			throw new RuntimeException(TAG + " Action code " + code + " is not supported in this task");
		}

		super.type = "";
		super.actionName = "com.renralia.semantic.action.SMARTHOME";
		super.task = "other";
		super.query = data;
	}

}
