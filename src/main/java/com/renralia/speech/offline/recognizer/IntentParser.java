/*
 * Turns a decoder transcript of space-separated tokens into a JSON object with an ACTION_CODE
 * under "code" and its argument under "data". The static block maps each ACTION_CODE to the string
 * the native GrammarCompiler uses for it, in both directions. parse scans for the first
 * non-GARBAGE action string that has a token after it. If there is no such pair, the result is
 * GARBAGE with empty data.
 */
package com.renralia.speech.offline.recognizer;

import android.util.Log;

import com.renralia.be.speech.recognizer.jni.ACTION_CODE;
import com.renralia.be.speech.recognizer.jni.GrammarCompiler;
import com.renralia.speech.util.SpeechConfig;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class IntentParser {
	private static final String TAG =
			SpeechConfig.TAG_PREFIX + IntentParser.class.getName();
	
	// key: action string, value: action code
	static private Map<String, ACTION_CODE> codeByString = new HashMap<String, ACTION_CODE>();
	
	// key: action code, value: action string
	static public Map<ACTION_CODE, String> stringByCode = new HashMap<ACTION_CODE, String>();
	
	/**
	 * Built as an anonymous HashSet subclass whose initializer block adds the entries. The set is
	 * public and mutable.
	 */
	public static final HashSet<String> shortNumbers =
			new HashSet<String>() {
				{
					// service numbers that a CALL treats as a number, not a contact name
					add("114");
					add("12580");
					add("10086");
					add("110");
					add("1212");
					add("122");
					add("119");
					add("12345");
					add("10000");
				}
			};

	
	static {
		// Both maps are filled from the same string for each constant; if two codes shared a
		// string, codeByString would keep only the later one.
		ACTION_CODE[] actionCodes = ACTION_CODE.class.getEnumConstants();
		for (int i = 0; i < actionCodes.length; ++i) {
			codeByString.put(GrammarCompiler.GetActionCodeString(actionCodes[i]), actionCodes[i]);
			stringByCode.put(actionCodes[i], GrammarCompiler.GetActionCodeString(actionCodes[i]));
		}
		
	}

	public static JSONObject parse(String finalTranscript) {
		// Repeated spaces produce empty tokens. If an empty token follows an action string, data
		// is empty and the result falls back to GARBAGE.
		String sem[] = finalTranscript.trim().split(" ");
		ACTION_CODE code = ACTION_CODE.GARBAGE; 
		String data = "";
		
		for (int i = 0; i < sem.length; ++i) {
			ACTION_CODE tempCode = codeByString.get(sem[i]);
			if (tempCode != null) {
				code = tempCode;
				// A GARBAGE token does not end the scan. Its value in code is overwritten by a
				// later match or by the empty-data reset below.
				if (code.equals(ACTION_CODE.GARBAGE)) continue;
				if ((i + 1) >= sem.length)	continue;
				
				data = sem[i + 1];
				break;
			}
		}
		
		// This also covers an action string that is the last token: code holds that action, but
		// with no data it becomes GARBAGE.
		if (data.isEmpty()) {
			code = ACTION_CODE.GARBAGE;
		} 
		
		JSONObject ret = new JSONObject();
		try {
			// Only the code changes for a listed number; data keeps the digits, which CallAction
			// then stores as phoneNumber.
			if (code.equals(ACTION_CODE.CALL) && shortNumbers.contains(data))	{
				ret.put("code", ACTION_CODE.CALL_NUM);
			} else {
				ret.put("code", code);
			}
			ret.put("data", data);
		} catch (JSONException e) {
			Log.e(TAG, e.toString());
		}
		// The code is stored as the enum object, not its name, which is what lets ResultDispatcher
		// cast result.get("code").
		return ret;
	}
	
}
