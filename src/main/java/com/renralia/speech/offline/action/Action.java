/*
 * Builds the JSON pieces of an offline recognition result for one recognized action. Subclass
 * constructors set type, actionName, task and query. ResultBuilder then reads the task and query
 * and calls buildData and buildSemantic, which delegate to the overridable buildParams and
 * buildDetails. Each getter throws a RuntimeException while its field is still null, so a subclass
 * must fill every field its output path reads.
 */
package com.renralia.speech.offline.action;

import com.renralia.speech.util.SpeechConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Action {
	private static final String TAG =
		SpeechConfig.TAG_PREFIX + Action.class.getName();
	protected String type = null;
	protected String actionName = null;
	protected String task = null;
	protected String query = null;
	
	/**
	 * The result is always a one-element array; with the default params it looks like
	 * [{"source":"","params":{"details":[{}]},"type":T}]. buildParams runs before getType, so a
	 * missing type throws only after the params are built.
	 */
	public JSONArray buildData() throws JSONException {
		JSONArray data = new JSONArray();
		JSONObject o = new JSONObject();
		o.put("source", "");
		o.put("params", buildParams());
		o.put("type", getType());
		data.put(o);
		return data;
	}
	
	protected String getType() {
		if (type == null)	{
			throw new RuntimeException(TAG + "Pls set the type first!");
		}
		return this.type;
	}
	protected JSONObject buildParams() throws JSONException {
		JSONObject params = new JSONObject();
		params.put("details", buildDetails());
		return params;
	}
 	protected JSONArray buildDetails() throws JSONException {
 		// default: a single empty detail object
 		JSONArray details = new JSONArray();
 		JSONObject obj = new JSONObject();
 		details.put(obj);
		return details;
	}
 	/**
 	 * Each call returns a new object whose extras is an empty object.
 	 */
 	public JSONObject buildSemantic() throws JSONException {
		JSONObject semantic = new JSONObject();
		semantic.put("action", getAction());
		semantic.put("extras", buildExtras());
		return semantic;
	}
	protected String getAction() {
		if (actionName == null)	{
			throw new RuntimeException(TAG + "Pls set the type first!");
		}
		return this.actionName;
	}
	private static JSONObject buildExtras() {
		return new JSONObject();
	}
	public String getTask() {
		if (task == null)	{
			throw new RuntimeException(TAG + "Pls set the task first!");
		}
		return this.task;
	}
	public String getQuery() {
		if (query == null ) {
			throw new RuntimeException(TAG + "Pls set the query first!");
		}
		return this.query;
	}
}
