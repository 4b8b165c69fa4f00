/*
 * Fetches almanac data for today or tomorrow over HTTP on a new thread. The reply is reshaped into
 * the content/data/params/details JSON layout also built by the other answer classes, then handed
 * to a ResultCallback2. fetchAlmanac builds the date, reads the whole body and passes it through
 * parseAlmanacResponse before calling back.
 */
package com.renralia.watch.apps.speech.answer;

import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlmanacService {
  /**
   * The callback runs on the worker thread, not the caller's. It receives null when the request or
   * the reading throws. query is only copied into the output.
   */
  public static void fetchAlmanac(final String day, final String query, final ResultCallback2 callback) {
    new Thread() {
      @Override
      public void run() {
        super.run();
        String dateParam = "";
        // Only whether day is empty matters: empty gives today's date, and any other value gives
        // tomorrow's.
        if (TextUtils.isEmpty(day)) {
          dateParam = buildDateParam(true);
        } else {
          dateParam = buildDateParam(false);
        }

        String httpUrl = ALMANAC_URL + dateParam;
        BufferedReader reader = null;
        StringBuffer sbf = new StringBuffer();
        String result = null;
        try {
          URL url = new URL(httpUrl);
          HttpURLConnection connection = (HttpURLConnection) url.openConnection();
          connection.setRequestMethod("GET");
          connection.connect();
          InputStream is = connection.getInputStream();
          reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
          String strRead = null;
          while ((strRead = reader.readLine()) != null) {
            sbf.append(strRead);
            // Lines are rejoined with CRLF, which JSON parsing treats as whitespace.
            sbf.append("\r\n");
          }
          reader.close();
          result = sbf.toString();
          result = parseAlmanacResponse(result, query);
          Log.i("AnswerDebug", "AlmanacResult = "+result);
        } catch (Exception e) {
          e.printStackTrace();
        }
        callback.onResult(result);
      }
    }.start();
  }

  /**
   * Copies three fields from every entry of content.data[0].params.details into a new response
   * with status "success" and task "public.laohuangli". Returns "{}" when the input has no
   * "content" key or any lookup throws JSONException, because the output object is filled only at
   * the end.
   */
  public static String parseAlmanacResponse(String json, String query) {
    JSONObject jsonObject = new JSONObject();
    try {
      JSONObject object = new JSONObject(json);
      if (object.has("content")) {
        JSONObject object1 = object.getJSONObject("content");
        JSONArray data = object1.getJSONArray("data");
        JSONObject object2 = data.getJSONObject(0);
        JSONObject params = object2.getJSONObject("params");
        JSONArray details = params.getJSONArray("details");

        JSONObject content = new JSONObject();
        JSONArray datas = new JSONArray();
        JSONObject data0 = new JSONObject();
        JSONObject paramsResp = new JSONObject();
        JSONArray detailsResp = new JSONArray();

        for (int i = 0; i < details.length(); i++) {
          JSONObject detailSrc = details.getJSONObject(i);
          JSONObject detail = new JSONObject();
          detail.put("yinli", detailSrc.getString("yinli"));
          detail.put("yi", detailSrc.getString("yi"));
          detail.put("yangli", detailSrc.getString("yangli"));

          detailsResp.put(i, detail);
        }
        paramsResp.put("details", detailsResp);

        data0.put("params", paramsResp);
        data0.put("source", "");
        data0.put("type", "almanac_one");
        data0.put("params", paramsResp);

        datas.put(0, data0);

        content.put("query", query);
        content.put("data", datas);
        content.put("searchQuery", "");
        content.put("task", "public.laohuangli");

        jsonObject.put("content", content);
        jsonObject.put("status", "success");
      }
    } catch (JSONException e) {
      Log.i("AnswerDebug", "AlmanacJSONException "+e.getMessage().toString());
      e.printStackTrace();
    }
    return jsonObject.toString();
  }

  /**
   * Formats the local date as yyyy-MM-dd. Adding one to Calendar.DATE rolls the month and year
   * over, so the last day of a month yields the first day of the next.
   */
  private static String buildDateParam(boolean today) {
    Date date = new Date();
    Calendar calendar = new GregorianCalendar();
    calendar.setTime(date);

    if (!today) {
      calendar.add(Calendar.DATE, 1);
    }
    date = calendar.getTime();
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    String dateFormatted = sdf.format(date);
    return dateFormatted;
  }

  /**
   * Base request address; the formatted date is appended directly after "date=".
   */
  static String ALMANAC_URL = "http://speech-api.example/api.json?taskCode=public.laohuangli&date=";
}
