/*
 * Pulls single values out of JSON results from a speech-understanding service and builds two
 * fixed-shape reply documents from such results. Each parse method tokenizes the raw string
 * afresh, walks a fixed key path (mostly semantic.slots.<key>) and returns the value it finds. The
 * methods share no state, so they can be called in any order, and each call re-parses the whole
 * text. A failed parse or lookup, including a missing key or a non-object along the path, is
 * printed and turns into a null return, so callers must check for null. The two build methods wrap
 * extracted values in a content/data/params structure marked status success and return an empty
 * string on failure.
 */
package com.renralia.watch.apps.speech.answer;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SpeechParser {

    /**
     * Maps the integer rc field to a result: rc 1, 2 or 3 leave the answer null, rc 4 yields the
     * text "4", and any other value, 0 included, yields the top-level service string. For example
     * {"rc":0,"service":"weather"} gives "weather" while {"rc":2,"service":"weather"} gives null.
     * A missing or non-numeric rc throws inside the try, so the method returns null then too.
     */
    public static String parseService(String result) {
        int ret = 0; // 解析结果
        String answer = null;
        try {
            JSONTokener tokener = new JSONTokener(result);
            JSONObject jsonResult = new JSONObject(tokener);
            ret = jsonResult.getInt("rc");
            switch (ret) {
                case 1:
                    break;
                case 2:
                    break;
                case 3:
                    break;
                case 4:
                    // rc 4 is passed on as the code itself instead of a service name
                    answer = String.valueOf(ret);
                    break;
                default:
                    // getString throws when service is absent, so an rc outside 1 to 4 with no
                    // service key still ends as null.
                    answer = jsonResult.getString("service");
                    break;

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return answer;

    }

    /**
     * Reads a top-level device key, beside rc, not one inside semantic.slots as most methods below
     * do.
     */
    public static String parseDevice(String result) {
        String answer = null;
        try {
            JSONTokener tokener = new JSONTokener(result);
            JSONObject jsonResult = new JSONObject(tokener);
            answer = jsonResult.getString("device");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return answer;
    }

    /**
     * parseOperationType and parseOperationKind read this same top-level operation key, so a
     * change made to one of the three does not carry over to the others.
     */
    public static String parseOperation(String result) {
        String answer = null;
        try {
            JSONTokener tokener = new JSONTokener(result);
            JSONObject jsonResult = new JSONObject(tokener);
            answer = jsonResult.getString("operation");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return answer;
    }

    /**
     * Like the other slot readers, this returns null if semantic or slots is missing or not an
     * object, as well as when the mode key itself is absent. The trailing toString() on a String
     * returns the same value.
     */
    public static String parseMode(String result) {
        String answer = null;
        try {
            JSONTokener tokener = new JSONTokener(result);
            JSONObject jsonResult = new JSONObject(tokener);
            answer = jsonResult.getJSONObject("semantic").getJSONObject("slots").getString("mode").toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return answer;
    }

    public static String parseFanSpeed(String result) {
        String answer = null;
        try {
            JSONTokener tokener = new JSONTokener(result);
            JSONObject jsonResult = new JSONObject(tokener);
            answer = jsonResult.getJSONObject("semantic").getJSONObject("slots").getString("fanSpeed").toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return answer;
    }

    public static String parseDirect(String result) {
        String answer = null;
        try {
            JSONTokener tokener = new JSONTokener(result);
            JSONObject jsonResult = new JSONObject(tokener);
            answer = jsonResult.getJSONObject("semantic").getJSONObject("slots").getString("direct").toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return answer;
    }

    public static String parseTemperature(String result) {
        String answer = null;
        try {
            JSONTokener tokener = new JSONTokener(result);
            JSONObject jsonResult = new JSONObject(tokener);
            answer = jsonResult.getJSONObject("semantic").getJSONObject("slots").getString("temperature").toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return answer;
    }

    public static String parseTemperatureZone(String result) {
        String answer = null;
        try {
            JSONTokener tokener = new JSONTokener(result);
            JSONObject jsonResult = new JSONObject(tokener);
            answer = jsonResult.getJSONObject("semantic").getJSONObject("slots").getString("temperatureZone").toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return answer;
    }

    /**
     * The room sits one level deeper, inside the location object, so a location given as a plain
     * string instead of an object makes getJSONObject throw and the result null.
     */
    public static String parseRoom(String result) {
        String answer = null;
        try {
            JSONTokener tokener = new JSONTokener(result);
            JSONObject jsonResult = new JSONObject(tokener);
            answer = jsonResult.getJSONObject("semantic").getJSONObject("slots").getJSONObject("location").getString("room").toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return answer;
    }

    public static String parseOperationType(String text) {
        String answer = null;
        try {
            JSONTokener tokener = new JSONTokener(text);
            JSONObject jsonResult = new JSONObject(tokener);
            answer = jsonResult.getString("operation").toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return answer;
    }

    /**
     * Same path as parseSlotName and parseItemName; the three return identical results for any
     * input.
     */
    public static String parseName(String text) {
        String answer = null;
        try {
            JSONTokener tokener = new JSONTokener(text);
            JSONObject jsonResult = new JSONObject(tokener);
            answer = jsonResult.getJSONObject("semantic").getJSONObject("slots").getString("name").toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return answer;
    }

    /**
     * Same path as parseContentText and parseContentBody.
     */
    public static String parseContent(String text) {
        String answer = null;
        try {
            JSONTokener tokener = new JSONTokener(text);
            JSONObject jsonResult = new JSONObject(tokener);
            answer = jsonResult.getJSONObject("semantic").getJSONObject("slots").getString("content").toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return answer;
    }

    /**
     * Reads date inside the datetime object, whereas parseDateSlot reads a date key directly under
     * slots; a result carrying only one of these forms gives null from the other method.
     */
    public static String parseDate(String text) {
        String answer = null;
        try {
            JSONTokener tokener = new JSONTokener(text);
            JSONObject jsonResult = new JSONObject(tokener);
            answer = jsonResult.getJSONObject("semantic").getJSONObject("slots").getJSONObject("datetime").getString("date").toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return answer;
    }

    /**
     * Takes time from the same datetime object that parseDate uses.
     */
    public static String parseTime(String text) {
        String answer = null;
        try {
            JSONTokener tokener = new JSONTokener(text);
            JSONObject jsonResult = new JSONObject(tokener);
            answer = jsonResult.getJSONObject("semantic").getJSONObject("slots").getJSONObject("datetime").getString("time").toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return answer;
    }

    public static String parseContentText(String text) {
        String answer = null;
        try {
            JSONTokener tokener = new JSONTokener(text);
            JSONObject jsonResult = new JSONObject(tokener);
            answer = jsonResult.getJSONObject("semantic").getJSONObject("slots").getString("content").toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return answer;
    }

    /**
     * parseCodeValue, parseCodeOnly and parseSlotCode read this same semantic.slots.code value.
     */
    public static String parseCode(String text) {
        String answer = null;
        try {
            JSONTokener tokener = new JSONTokener(text);
            JSONObject jsonResult = new JSONObject(tokener);
            answer = jsonResult.getJSONObject("semantic").getJSONObject("slots").getString("code").toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return answer;
    }

    public static String parseSlotName(String text) {
        String answer = null;
        try {
            JSONTokener tokener = new JSONTokener(text);
            JSONObject jsonResult = new JSONObject(tokener);
            answer = jsonResult.getJSONObject("semantic").getJSONObject("slots").getString("name").toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return answer;
    }

    public static String parseCodeValue(String text) {
        String answer = null;
        try {
            JSONTokener tokener = new JSONTokener(text);
            JSONObject jsonResult = new JSONObject(tokener);
            answer = jsonResult.getJSONObject("semantic").getJSONObject("slots").getString("code").toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return answer;
    }

    public static String parseItemName(String text) {
        String answer = null;
        try {
            JSONTokener tokener = new JSONTokener(text);
            JSONObject jsonResult = new JSONObject(tokener);
            answer = jsonResult.getJSONObject("semantic").getJSONObject("slots").getString("name").toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return answer;
    }

    public static String parseContentBody(String text) {
        String answer = null;
        try {
            JSONTokener tokener = new JSONTokener(text);
            JSONObject jsonResult = new JSONObject(tokener);
            answer = jsonResult.getJSONObject("semantic").getJSONObject("slots").getString("content").toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return answer;
    }

    public static String parseDateSlot(String text) {
        String answer = null;
        try {
            JSONTokener tokener = new JSONTokener(text);
            JSONObject jsonResult = new JSONObject(tokener);
            answer = jsonResult.getJSONObject("semantic").getJSONObject("slots").getString("date").toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return answer;
    }

    public static String parseTvName(String text) {
        String answer = null;
        try {
            JSONTokener tokener = new JSONTokener(text);
            JSONObject jsonResult = new JSONObject(tokener);
            answer = jsonResult.getJSONObject("semantic").getJSONObject("slots").getString("tvName").toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return answer;
    }

    /**
     * Returns the first set key of the location object, trying cityAddr, then city, then areaAddr.
     * isNull is true both for an absent key and for an explicit JSON null, so either case moves on
     * to the next key. For example {"city":"A","areaAddr":"B"} yields "A"; when none of the three
     * is set the answer stays null without any exception.
     */
    public static String parseLocation(String text) {
        String answer = null;
        try {
            JSONTokener tokener = new JSONTokener(text);
            JSONObject jsonResult = new JSONObject(tokener);
            // Despite its name this local holds the location object, not the slots object.
            JSONObject slots = jsonResult.getJSONObject("semantic").getJSONObject("slots").getJSONObject("location");
            if (!slots.isNull("cityAddr")) {
                answer = slots.getString("cityAddr");

            } else if (!slots.isNull("city")) {
                answer = slots.getString("city");
            } else if (!slots.isNull("areaAddr")) {
                answer = slots.getString("areaAddr");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return answer;
    }

    /**
     * Prefers datetime.date and falls back to datetime.dateOrig; with neither set it returns null.
     */
    public static String parseDateTime(String text) {
        String answer = null;
        try {
            JSONTokener tokener = new JSONTokener(text);
            JSONObject jsonResult = new JSONObject(tokener);
            JSONObject slots = jsonResult.getJSONObject("semantic").getJSONObject("slots").getJSONObject("datetime");
            if (!slots.isNull("date")) {
                answer = slots.getString("date");
                // The marker CURRENT_DAY is replaced by the Chinese word for today; any other date
                // string passes through unchanged.
                if ("CURRENT_DAY".equals(answer)) {
                    answer = "今天";
                }
            } else if (!slots.isNull("dateOrig")) {
                answer = slots.getString("dateOrig");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return answer;
    }

    /**
     * Reads only startLoc.cityAddr, without the city and areaAddr fallbacks of parseLocation, so a
     * start location carrying only city gives null.
     */
    public static String parseStartCity(String text) {
        String answer = null;
        try {
            JSONTokener tokener = new JSONTokener(text);
            JSONObject jsonResult = new JSONObject(tokener);
            answer = jsonResult.getJSONObject("semantic").getJSONObject("slots").getJSONObject("startLoc").getString("cityAddr");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return answer;
    }

    /**
     * Returns startDate.date as stored; the CURRENT_DAY mapping of parseDateTime is not applied
     * here.
     */
    public static String parseStartDate(String text) {
        String answer = null;
        try {
            JSONTokener tokener = new JSONTokener(text);
            JSONObject jsonResult = new JSONObject(tokener);
            answer = jsonResult.getJSONObject("semantic").getJSONObject("slots").getJSONObject("startDate").getString("date");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return answer;
    }

    public static String parseCodeOnly(String text) {
        String answer = null;
        try {
            JSONTokener tokener = new JSONTokener(text);
            JSONObject jsonResult = new JSONObject(tokener);
            answer = jsonResult.getJSONObject("semantic").getJSONObject("slots").getString("code");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return answer;
    }

    /**
     * Mirrors parseStartCity for the endLoc object.
     */
    public static String parseEndCity(String text) {
        String answer = null;
        try {
            JSONTokener tokener = new JSONTokener(text);
            JSONObject jsonResult = new JSONObject(tokener);
            answer = jsonResult.getJSONObject("semantic").getJSONObject("slots").getJSONObject("endLoc").getString("cityAddr");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return answer;
    }

    /**
     * Builds a website reply from the url and name under semantic.slots. The returned JSON nests
     * content.data[0] with type websit_one and params websitUrl and websitName, next to query,
     * task public.websit and confidence 0.8, with status success at the top. On a JSONException it
     * logs and returns an empty string rather than null, so callers must test for emptiness.
     */
    public static String buildWebsiteResponse(String result) {
        String answer = null;
        JSONObject jsonResult = null;
        JSONObject content = null;
        JSONArray data = null;
        JSONObject content_0 = null;
        JSONObject params = null;
        JSONObject jsonFinal = null;
        try {
            // Unlike the parse methods, this uses the JSONObject(String) constructor directly.
            jsonResult = new JSONObject(result);
            jsonFinal = new JSONObject();
            content = new JSONObject();
            data = new JSONArray();
            content_0 = new JSONObject();
            params = new JSONObject();
            // optString gives an empty string for a missing url or name, so those keys are
            // optional, but a missing semantic or slots object still throws and leads to the
            // empty-string return.
            String websitUrl = jsonResult.getJSONObject("semantic").getJSONObject("slots").optString("url");
            String websitName = jsonResult.getJSONObject("semantic").getJSONObject("slots").optString("name");
            params.put("websitUrl", websitUrl);
            params.put("websitName", websitName);
            content_0.put("type", "websit_one");
            content_0.put("params", params);
            // Setting index 0 of the empty array makes it a one-element array.
            data.put(0, content_0);
            content.put("data", data);
            // query copies the result's top-level text, empty when that key is absent.
            content.put("query", jsonResult.optString("text"));
            content.put("task", "public.websit");
            content.put("confidence", 0.8);
            jsonFinal.put("content", content);
            jsonFinal.put("status", "success");
            answer = jsonFinal.toString();
        } catch (JSONException e) {
            Log.i("dev", "intelligence Exceprion:" + e.getMessage());
            e.printStackTrace();
            answer = "";
        }
        return answer;
    }

    /**
     * Builds an FAQ-style reply whose params carry an answer text and the service it came from
     * (background), choosing between the top-level answer and the first moreResults entry when the
     * service is baike. The returned JSON has the same content/data/status nesting as
     * buildWebsiteResponse but with type intelligent_one and task faq. Any JSONException or
     * NullPointerException, such as one from a missing answer object, makes it return an empty
     * string.
     */
    public static String buildFaqResponse(String result) {
        String answer = null;
        String backGround = "";
        JSONObject jsonResult = null;
        JSONObject content = null;
        JSONArray data = null;
        JSONObject params = null;
        JSONObject jsonFinal = null;
        JSONObject content_0 = null;
        try {
            jsonResult = new JSONObject(result);
            jsonFinal = new JSONObject();
            content = new JSONObject();
            data = new JSONArray();
            params = new JSONObject();
            content_0 = new JSONObject();
            if ("baike".equals(jsonResult.optString("service"))) {
                // A baike answer is replaced by the first alternative result when that one comes from another service
                JSONArray moreResults = jsonResult.optJSONArray("moreResults");
                if (moreResults != null && moreResults.length() > 0) {
                    // Every pass looks at element 0 only, so the loop ends with the same answer
                    // and background as a single check of the first alternative, however many
                    // entries there are.
                    for (int i = 0; i < moreResults.length(); i++) {
                        // optJSONObject(0) is null when the first entry is not an object, and the
                        // resulting NullPointerException is caught and gives an empty string.
                        // Example: top-level service baike with moreResults[0].service weather
                        // gives that entry's answer.text and background weather.
                        if (!"baike".equals(moreResults.optJSONObject(0).optString("service"))) {
                            answer = moreResults.optJSONObject(0).optJSONObject("answer").optString("text");
                            backGround = moreResults.optJSONObject(0).optString("service");
                        } else {
                            answer = jsonResult.optJSONObject("answer").optString("text");
                            backGround = "baike";
                        }
                    }
                } else {
                    // An absent or empty moreResults keeps the top-level answer; background is
                    // then baike, since the service was just checked to be that.
                    answer = jsonResult.optJSONObject("answer").optString("text");
                    backGround = jsonResult.optString("service");
                }
            } else {

                // optJSONObject returns null for a missing answer object. The NullPointerException
                // that follows is caught below and produces an empty string.
                answer = jsonResult.optJSONObject("answer").optString("text");
                backGround = jsonResult.optString("service");
            }
            // intelligentquestion is the top-level text, empty if absent; linkUrl and source are
            // always empty strings.
            params.put("intelligentanswer", answer);
            params.put("intelligentquestion", jsonResult.optString("text"));
            params.put("linkUrl", "");
            params.put("background", backGround);
            content_0.put("source", "");
            content_0.put("type", "intelligent_one");
            content_0.put("params", params);
            data.put(0, content_0);
            content.put("data", data);
            content.put("query", jsonResult.optString("text"));
            content.put("task", "faq");
            content.put("confidence", 0.8);
            jsonFinal.put("content", content);
            jsonFinal.put("status", "success");
            // answer is reused here to hold the whole serialized reply in place of the extracted
            // answer text.
            answer = jsonFinal.toString();
        } catch (JSONException | NullPointerException e) {
            Log.i("dev", "intelligence Exceprion:" + e.getMessage());
            e.printStackTrace();
            answer = "";
        }

        return answer;
    }

    /**
     * Returns the top-level text string, or null when that key is absent or the input is not a
     * JSON object.
     */
    public static String parseText(String result) {
        String desResult = null;
        try {
            JSONTokener tokener = new JSONTokener(result);
            JSONObject jsonResult = new JSONObject(tokener);
            desResult = jsonResult.getString("text").toString();
        } catch (Exception e) {
            e.printStackTrace();

        }
        return desResult;
    }

    public static String parseOperationKind(String result) {
        String desResult = null;
        try {
            JSONTokener tokener = new JSONTokener(result);
            JSONObject jsonResult = new JSONObject(tokener);
            desResult = jsonResult.getString("operation").toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return desResult;
    }

    public static String parseSlotCode(String result) {
        String desResult = null;
        try {
            JSONTokener tokener = new JSONTokener(result);
            JSONObject jsonResult = new JSONObject(tokener);
            desResult = jsonResult.getJSONObject("semantic").getJSONObject("slots").getString("code").toString();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return desResult;
    }

    /**
     * Reads semantic.slots.dishName; like the other slot readers it gives null rather than
     * throwing when the key is missing.
     */
    public static String parseDishName(String result){
        String desResult = null;

        try {
            JSONTokener tokener = new JSONTokener(result);
            JSONObject jsonResult = new JSONObject(tokener);
            desResult = jsonResult.getJSONObject("semantic").getJSONObject("slots").getString("dishName").toString();
        }catch (Exception ex){
            ex.printStackTrace();
        }

        return desResult;
    }

    /**
     * Returns the result array under the top-level data object as JSON text, e.g.
     * {"data":{"result":[1,2]}} gives "[1,2]". A missing data object makes optJSONObject return
     * null, and the NullPointerException from the next call is caught, so the method returns null.
     */
    public static String parseResultArray(String result){
        String desResult = null;
        try{
            JSONTokener tokener = new JSONTokener(result);
            JSONObject jsonResult = new JSONObject(tokener);
            JSONObject jsonArray = jsonResult.optJSONObject("data");
            desResult = jsonArray.getJSONArray("result").toString();
        }catch (Exception ex){
            ex.printStackTrace();
        }

        return desResult;
    }





}
