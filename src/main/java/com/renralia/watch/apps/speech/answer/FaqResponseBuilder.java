/*
 * Answers two fixed identity questions with canned text, wrapped in text_one response JSON under
 * task "faq".
 */
package com.renralia.watch.apps.speech.answer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FaqResponseBuilder {
  public static String buildFaqResponse(String query) {
    JSONObject jsonObject = new JSONObject();
    JSONObject content = new JSONObject();
    JSONArray datas = new JSONArray();
    JSONObject data0 = new JSONObject();
    JSONObject params = new JSONObject();
    
    String text = null;
    // Matching is by substring and the first check wins, so a query containing both phrases gets
    // the first reply. For any other query, text stays null, and org.json's put with a null value
    // drops the "content" key instead of storing null.
    if (query.contains("你是谁")) {
      text = "你好！我是ExampleWear！你的智能语音小帮手~";
    } else if (query.contains("我是谁")) {
      text = "[衰]好难猜，我只知道我是ExampleWear。。。";
    }

    try {
      params.put("content", text);
      params.put("linkUrl", "");
      params.put("background", "faq");

      data0.put("source", "");
      data0.put("type", "text_one");
      data0.put("params", params);
      datas.put(0, data0);

      content.put("data", datas);
      content.put("query", query);
      content.put("task", "faq");
      content.put("confidence", 0.80);

      jsonObject.put("content", content);
      jsonObject.put("status", "success");
    } catch (JSONException e) {
      e.printStackTrace();
    }

    return jsonObject.toString();
  }
}
