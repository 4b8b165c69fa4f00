/*
 * Turns a calendar answer given as one line of text into calendar_one response JSON and delivers
 * it through a callback kept in a static field. The callback is invoked only when every step
 * succeeds.
 */
package com.renralia.watch.apps.speech.answer;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CalendarResponseBuilder {

  private static ResultCallback2 callback;

  public static void parseCalendarResponse(String json, String query, ResultCallback2 callback2) {
    callback = callback2;
    JSONObject jsonObject = new JSONObject();

    try {
      JSONObject object = new JSONObject(json);
      JSONObject answer = object.getJSONObject("answer");
      String text = answer.getString("text");

      // The text must have at least three space-separated tokens: a date token, then the values
      // stored as lunar and week. From the first token, everything after the first 是 is kept, and
      // month and day are cut out between 年 and 月 and between 月 and 日. For "…是Y年M月D日" this gives M
      // and D.
      String[] parts = text.split(" ");
      String fullDate = parts[0].substring(parts[0].indexOf("是")+1);
      String month = fullDate.substring(fullDate.indexOf("年")+1, fullDate.indexOf("月"));
      String day = fullDate.substring(fullDate.indexOf("月")+1, fullDate.indexOf("日"));

      JSONObject content = new JSONObject();
      JSONArray datas = new JSONArray();
      JSONObject data0 = new JSONObject();
      JSONObject params = new JSONObject();

      params.put("fit", "");
      params.put("unfit", "");
      params.put("lunar", parts[1]);
      params.put("week", parts[2]);
      params.put("month", month);
      params.put("day", day);

      data0.put("source", "");
      data0.put("type", "calendar_one");
      data0.put("params", params);

      datas.put(0, data0);
      content.put("data", datas);
      content.put("query", query);
      content.put("task", "public.calendar");
      content.put("confidence", 0.80);

      jsonObject.put("content", content);
      jsonObject.put("status", "success");
      // On JSONException only a log is written. String index errors from text not in this shape
      // are not caught here and reach the caller.
      callback.onResult(jsonObject.toString());
    } catch (JSONException e) {
      Log.i("AnswerDebug", "CalendarException: "+e.getMessage());
      e.printStackTrace();
    }
  }
}
