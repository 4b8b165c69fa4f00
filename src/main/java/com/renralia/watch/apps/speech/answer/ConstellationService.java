/*
 * Queries a remote service on a new thread for today's reading of a named constellation. The reply
 * is reshaped into Constellation_one response JSON and passed to the callback, which runs on that
 * worker thread.
 */
package com.renralia.watch.apps.speech.answer;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConstellationService {

  public static void fetchConstellation(final String constellation, final String query, final ResultCallback2 callback2) {
    new Thread() {
      public void run() {
        super.run();
        BufferedReader reader = null;
        StringBuffer sbf = new StringBuffer();
        String result = null;
        try {
          // The name is URL-encoded as UTF-8 so non-ASCII names survive in the query string.
          // lattype is fixed to today.
          String httpUrl = "http://speech-api.example/api.json?taskCode=public.constellation&name="+ URLEncoder.encode(constellation, "UTF-8")
            +"&lattype=today";
          URL url = new URL(httpUrl);
          HttpURLConnection connection = (HttpURLConnection) url.openConnection();
          connection.setRequestMethod("GET");
          connection.connect();
          InputStream is = connection.getInputStream();
          reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
          String strRead = null;
          while ((strRead = reader.readLine()) != null) {
            sbf.append(strRead);
            sbf.append("\r\n");
          }
          reader.close();
          result = sbf.toString();
          result = parseConstellationResponse(result, query);
          Log.i("AnswerDebug", "ConstellationResult = "+result);
        } catch (IOException e) {
          e.printStackTrace();
        }

        callback2.onResult(result);
      }
    }.start();
  }

  /**
   * Copies ten fields from each entry of content.data[0].params.details, renaming datetime to time
   * and qfriend to QFriend. If any level or field is missing, getString or getJSONObject throws
   * and the method returns "{}", because the top-level object is filled only after the loop.
   */
  private static String parseConstellationResponse(String json, String query) {
    JSONObject jsonObject = new JSONObject();
    JSONObject content = new JSONObject();
    JSONArray data = new JSONArray();
    JSONObject data0 = new JSONObject();
    JSONObject params = new JSONObject();
    JSONArray detailsResp = new JSONArray();

    try {
      JSONObject object = new JSONObject(json);
      JSONObject jcontent = object.getJSONObject("content");
      JSONArray jdata = jcontent.getJSONArray("data");
      JSONObject jData0 = jdata.getJSONObject(0);
      JSONObject jParams = jData0.getJSONObject("params");
      JSONArray jDetails = jParams.getJSONArray("details");
      for (int i = 0; i < jDetails.length(); i++) {
        JSONObject item = new JSONObject();
        JSONObject details = jDetails.getJSONObject(i);
        item.put("name", details.getString("name"));
        item.put("time", details.getString("datetime"));
        item.put("color", details.getString("color"));
        item.put("QFriend", details.getString("qfriend"));
        item.put("summary", details.getString("summary"));
        item.put("health", details.getString("health"));
        item.put("love", details.getString("love"));
        item.put("money", details.getString("money"));
        item.put("number", details.getString("number"));
        item.put("work", details.getString("work"));
        detailsResp.put(i, item);
      }
      params.put("details", detailsResp);

      data0.put("params", params);
      data0.put("source", "");
      data0.put("type", "Constellation_one");
      data.put(0, data0);
      content.put("data", data);
      content.put("query", query);
      content.put("task", "public.constellation");
      content.put("searchQuery", "");
      content.put("confidence", 0.80);

      jsonObject.put("content", content);
      jsonObject.put("status", "success");
    } catch (JSONException e) {
      Log.i("AnswerDebug", "ConstellationJSONException "+e.getMessage().toString());
      e.printStackTrace();
    }
    return jsonObject.toString();
  }
}
