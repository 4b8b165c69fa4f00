/*
 * Reads the intent from a recognizer result whose outer form is a JSON array. Its first element
 * holds a "json_res" string, which is itself JSON containing a "results" array. Each step returns
 * null or an empty string instead of throwing when the shape does not match.
 */
package com.renralia.watch.apps.speech.answer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpeechResultParser {

  private static JSONObject parseResultJson(String result) {
    JSONObject jsonObject = null;
    try {
      JSONArray jsonArray = new JSONArray(result);
      JSONObject jsonArrayItem = jsonArray.getJSONObject(0);
      String jsonResult = jsonArrayItem.getString("json_res");
      jsonObject = new JSONObject(jsonResult);
    } catch (JSONException e) {
      e.printStackTrace();
    }

    return jsonObject;
  }

  /**
   * Returns null when json_res cannot be parsed or has no "results" key.
   */
  public static JSONArray getResultsArray(String result) {
    JSONArray resultsArray = null;
    try {
      JSONObject jsonObject = parseResultJson(result);
      if (jsonObject != null && jsonObject.has("results")) {
        resultsArray = jsonObject.getJSONArray("results");
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }

    return resultsArray;
  }

  /**
   * Example: [{"json_res":"{\"results\":[{\"intent\":\"x\"}]}"}] gives "x". A missing key, an
   * empty results array or bad JSON gives "".
   */
  public static String getFirstIntent(String result) {
    StringBuffer sbf = new StringBuffer();
    try {
      JSONArray resultsArray = getResultsArray(result);
      if (resultsArray != null && resultsArray.length() > 0) {
        JSONObject jsonObject = resultsArray.getJSONObject(0);
        sbf.append(jsonObject.getString("intent"));
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    return sbf.toString();
  }
}
