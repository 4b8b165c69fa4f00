/*
 * Uploads a list of sports actions to a configured server, one form POST per action on a
 * background thread, and keeps small string settings in SharedPreferences files such as
 * "sport_info". uploadActions reads the account credentials and the server setting before starting
 * its thread. It records yesterday's date under "push_date" only when every POST returned 200, and
 * the message receiver reads that value to decide whether to upload again. getPref, putPrefs and
 * putPref share the static mPref and editor fields, replacing them on every call.
 */
package com.renralia.fitwear.apps.sports;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.renralia.companion.account.util.AccountStore;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class SportStorage {
    /**
     * Reassigned on each getPref or putPrefs call, so these hold only the most recently opened
     * preferences file and editor, not one per file name.
     */
    private static SharedPreferences mPref = null;
    private static SharedPreferences.Editor editor = null;

    //上传运动数据到服务器.
    public static void uploadActions(final Context context, final List<ActionTable> actions) {
        // Both credentials must be non-empty; otherwise no thread starts and push_date stays
        // unchanged, so the next push retries the whole list.
        final String autoKey = AccountStore.getInstance(context).getAutoKey();
        final String meId = AccountStore.getInstance(context).getMeId();
        if (autoKey == null || autoKey.equals("") || meId == null || meId.equals("")) {
            Log.d("Utils", "logging error.");
            return;
        }
        // The sports server is a setting (prefs "sport_info", key "server", as host:port).
        String server = getPref(context, "sport_info", "server");
        // A missing or empty setting falls back to a built-in host; the setting is inserted as is,
        // so it must carry no scheme or trailing slash.
        final String url = "http://" + (server != null ? server : "192.168.3.120:8080") + "/pass/api/sport/upSport";
        // The day that the receiver checked, taken now so that an upload ending after midnight marks it.
        final String pushDate = daysAgoDate(1);
        // Requests run off the calling thread, so uploadActions returns before any of them
        // finishes and the caller gets no result.
        new Thread() {
            @Override
            public void run() {
                // Stays true only if every action got status 200; an empty list leaves it true, so
                // push_date is still written.
                boolean allSent = true;
                for (ActionTable action : actions) {
                    try {
                        String path = url;
                        HttpPost post = new HttpPost(path);
                        // Each request carries the two credentials plus seven action fields;
                        // numeric fields become strings by concatenation with "".
                        List<NameValuePair> params = new CopyOnWriteArrayList<NameValuePair>();
                        params.add(new BasicNameValuePair("autoKey", autoKey));
                        params.add(new BasicNameValuePair("meId", meId));
                        params.add(new BasicNameValuePair("action", action.getAction()));
                        params.add(new BasicNameValuePair("date", action.getDate()));
                        params.add(new BasicNameValuePair("step", action.getStep() + ""));
                        params.add(new BasicNameValuePair("calories", action.getCalories() + ""));
                        params.add(new BasicNameValuePair("target", action.getTarget() + ""));
                        params.add(new BasicNameValuePair("times", action.getTimes()));
                        params.add(new BasicNameValuePair("distance", action.getDistance()));
                        //设置编码格式
                        UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
                        post.setEntity(entity);
                        // A new client is built for every action, so no connection is shared
                        // between requests.
                        DefaultHttpClient client = new DefaultHttpClient();
                        HttpResponse response = client.execute(post);
                        Log.d("request code:", "" + response.getStatusLine().getStatusCode());
                        // Only 200 counts as success; any other code, such as 201 or 500, clears
                        // allSent, and the response body is read only on 200.
                        if (response.getStatusLine().getStatusCode() == 200) {
                            String result = EntityUtils.toString(response.getEntity());
                            Log.d("upload", "success:\nresult:" + result);
                        } else {
                            allSent = false;
                            Log.d("upload", "error");
                        }
                    } catch (Exception e) {
                        // One failed action doesn't keep the others from the server.
                        allSent = false;
                        e.printStackTrace();
                    }
                }
                // The day counts as pushed only once all its actions are on the server. The shared
                // mPref and editor fields are left to the caller's thread.
                if (allSent) {
                    context.getSharedPreferences("sport_info", Context.MODE_PRIVATE).edit()
                            .putString("push_date", pushDate).apply();
                }
            }
        }.start();
    }

    /**
     * Subtracts whole 24-hour spans from the current time and formats in the default time zone as
     * yyyyMMdd; daysAgoDate(1) goes back 86,400,000 ms and yields yesterday's date.
     */
    public static String daysAgoDate(int days) {
        long curTime = new Date().getTime();
        Date date = new Date(curTime - days * 24 * 3600 * 1000);
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        return format.format(date);
    }
    /**
     * get sharedpreferences values, or null if empty.
     */
    public static String getPref(Context context, String prefName, String key) {
        String value = "";
        if (mPref != null) {
            mPref = null;
        }
        mPref = context.getSharedPreferences(prefName, context.MODE_PRIVATE);
        // A missing key defaults to "", and an empty stored value is treated the same way, so both
        // come back as null.
        value = mPref.getString(key, "");
        if (value == null || value.equals("")) {
            return null;
        }
        return value;
    }

    /**
     * put values to sharedpreferences.
     */
    public static void putPrefs(Context context, String prefName, Map<String, String> pairs) {
        // A null or empty map writes nothing and leaves mPref and editor as they were.
        if (pairs != null && pairs.size() > 0) {
            if (mPref != null) {
                mPref = null;
            }
            mPref = context.getSharedPreferences(prefName, context.MODE_PRIVATE);
            if (editor != null) {
                editor = null;
            }
            editor = mPref.edit();
            for (Map.Entry<String, String> pair : pairs.entrySet()) {
                editor.putString(pair.getKey(), pair.getValue());
            }
            // apply updates the in-memory preferences at once and writes to disk later, so a
            // following getPref in this process already sees the new values.
            editor.apply();
        }
    }

    /**
     * put values to sharedpreferences.
     *
     * @param key 键
     * @param value 值
     *
     * 输入字符串键、值对
     */
    public static void putPref(Context context, String prefName, String key, String value) {
        // ConcurrentHashMap rejects a null key or value with a NullPointerException, so neither
        // argument may be null here.
        Map<String, String> pairs = new ConcurrentHashMap<String, String>();
        pairs.put(key, value);
        putPrefs(context, prefName, pairs);
    }
}
