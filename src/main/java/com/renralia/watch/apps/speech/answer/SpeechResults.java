/*
 * Makes the JSON answers the watch reads, in one envelope shape. Some answers (control, countdown,
 * alarm, reminder, taxi, call, SMS) are built locally from params. Others are fetched from the
 * answer server by task code on a worker thread. build, details and params compose the envelope:
 * params makes a JSONObject from name/value pairs, details puts items under "details", and build
 * wraps one item with type, task, query and a fixed confidence. Failures in fetch reach the
 * callback as null, while JSON errors in local building become an unchecked IllegalStateException.
 */
package com.renralia.watch.apps.speech.answer;

import android.content.Context;
import android.util.Log;

import com.renralia.companion.contacts.ContactManager;
import com.renralia.wear.contacts.ContactBase;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the answers the phone makes itself, in the envelope the watch reads:
 * {"status":"success","content":{"query","task","confidence","data":[{"type","source","params"}]}},
 * and fetches the others from the answer server.
 */
public class SpeechResults {
    /**
     * True when the typed queries of the watch are answered here; else the QA server answers them.
     * Set at the app's start.
     */
    public static boolean ENABLED;

    /**
     * fetch appends the task code to this, then adds each argument as "&name=value".
     */
    private static final String ANSWER_URL = "http://speech-api.example/api.json?taskCode=public.";

    /** Opens the app on the watch, as OpenAppAction: params {action 1, object app}. */
    public static String buildControlResult(String query, String appName) {
        // The query is the one spoken. The app name goes under "object" with action 1.
        return build(query, "public.control", "control_one", params("action", 1, "object", appName));
    }

    public static String buildCountdownResult(String appName, int seconds) {
        // The app name serves both as the envelope's query and as "object". Time is in seconds.
        return build(appName, "public.countdown", "countdown_one", params("object", appName, "time", seconds));
    }

    /** An alarm at the time given as yyyy-MM-dd HH:mm:ss. */
    public static String buildAlarmResult(String time, String query) {
        return build(query, "public.alarm", "alarm_one", params("time", time));
    }

    /** A reminder of the content at the time in milliseconds. */
    public static String buildReminderResult(long time, String content, String query) {
        return build(query, "public.reminder", "reminder_one", params("time", time, "content", content));
    }

    public static String buildTaxiResult(String startPoi, String endPoi, String query) {
        return build(query, "public.taxi", "taxi_one", params("startPoi", startPoi, "endPoi", endPoi));
    }

    /** The call answer that HllResponse reads: details[0] {name, phoneNumber}. */
    public static String buildCallResult(String name, String code, String query) {
        // One details item with nulls turned into "", so the watch always finds both keys as
        // strings.
        return build(query, "public.call", "call_one", details(params("name", text(name), "phoneNumber", text(code))));
    }

    /** The SMS answer that HllResponse reads: details[0] {name, phoneNumber, content}. */
    public static String buildSmsResult(String name, String code, String body, String query) {
        // Shares the "call_one" item type with calls; only the task name and the extra content
        // tell them apart.
        return build(query, "public.sms", "call_one",
                details(params("name", text(name), "phoneNumber", text(code), "content", text(body))));
    }

    public static boolean isNullOrEmpty(String text) {
        // Null and "" are both treated as missing.
        return text == null || text.length() == 0;
    }

    /** The first item that the text contains, else "". */
    public static String findFirstContained(String[] items, String text) {
        // Items are tested in array order, so the earliest listed match wins over a longer later
        // one. A null text or an empty array gives "".
        for (String item : items) {
            if (text != null && text.contains(item)) {
                return item;
            }
        }
        return "";
    }

    /** The numbers of the contacts of that name. */
    public static List<String> queryPhoneNumbers(Context context, String name) {
        List<String> numbers = new ArrayList<String>();
        // One number per matching contact, in search order; duplicates are kept.
        for (ContactBase contact : ContactManager.getInstance().searchContacts(name)) {
            numbers.add(contact.number);
        }
        return numbers;
    }

    /**
     * Asks the answer server for the task on a new thread, with the arguments given as name, value
     * pairs, and calls back there with its content.data[0].params.details in the envelope of the
     * query and type task_one; with null when the request or its answer fails.
     */
    static void fetch(final String task, final String query, final ResultCallback2 callback, final String... arguments) {
        // Each call starts its own thread, and the callback runs on it.
        new Thread() {
            @Override
            public void run() {
                String result = null;
                try {
                    StringBuilder url = new StringBuilder(ANSWER_URL).append(task);
                    // Arguments come in name/value pairs. Names are appended raw and values
                    // URL-encoded, with null as "". For example ("name", "a b") adds "&name=a+b".
                    // An odd count throws inside the try, so the callback gets null.
                    for (int i = 0; i < arguments.length; i += 2) {
                        url.append('&').append(arguments[i]).append('=')
                                .append(URLEncoder.encode(text(arguments[i + 1]), "UTF-8"));
                    }
                    HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
                    InputStream in = connection.getInputStream();
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    // read returns -1 at the end of the stream, which ends the loop.
                    for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                        body.write(buffer, 0, n);
                    }
                    in.close();
                    // Any missing level, or an empty data array, throws JSONException and leaves
                    // the result null.
                    JSONArray details = new JSONObject(body.toString("UTF-8")).getJSONObject("content")
                            .getJSONArray("data").getJSONObject(0).getJSONObject("params").getJSONArray("details");
                    // The item type is the task plus "_one", e.g. "news_one" for task "news". The
                    // server's details array is passed on unchanged.
                    result = build(query, "public." + task, task + "_one", details(details));
                } catch (Exception e) {
                    Log.i("AnswerDebug", task + " failed: " + e);
                }
                // Reached on both success and failure, so every fetch gets exactly one callback.
                callback.onResult(result);
            }
        }.start();
    }

    /** The envelope of the query, with the params of one item of that task and type. */
    static String build(String query, String task, String type, JSONObject params) {
        try {
            // Always a single data item, with an empty source.
            JSONObject data0 = new JSONObject();
            data0.put("type", type);
            data0.put("source", "");
            data0.put("params", params);
            JSONObject content = new JSONObject();
            content.put("query", text(query));
            content.put("task", task);
            // A fixed confidence; it is not taken from any server answer.
            content.put("confidence", 0.8);
            content.put("data", new JSONArray().put(data0));
            return new JSONObject().put("status", "success").put("content", content).toString();
        } catch (JSONException e) {
            // Only put can throw here, and none of the fixed values would make it, so an unchecked
            // error is enough.
            throw new IllegalStateException(e);
        }
    }

    static JSONObject details(Object details) {
        // An array is used as the details list; anything else becomes a one-element list, e.g. a
        // JSONObject o gives [o].
        return params("details", details instanceof JSONArray ? details : new JSONArray().put(details));
    }

    private static JSONObject params(Object... namesAndValues) {
        // Even positions must be String names; a non-String throws ClassCastException, which is
        // not caught.
        JSONObject params = new JSONObject();
        try {
            for (int i = 0; i < namesAndValues.length; i += 2) {
                params.put((String) namesAndValues[i], namesAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return params;
    }

    private static String text(String text) {
        // Keeps null out of the JSON and the URL by turning it into "".
        return text == null ? "" : text;
    }
}
