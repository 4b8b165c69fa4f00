/*
 * Builds HTTP GET requests against an API host and a store host, queues them on the
 * application-wide Volley request queue, and turns the JSON replies into store entities for caller
 * callbacks. URLs come either from buildApiUrl, which joins path segments and query parameters, or
 * from inline Uri.Builder chains. Each response listener checks the status field through
 * isResponseOk before parsing. Non-zero status, missing data and empty results go to the same
 * Response.ErrorListener that Volley uses for network failures, except in the list paths noted
 * below. Every call builds a new request, and nothing is cached between calls.
 */
package com.renralia.companion.appstore.module.request;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.renralia.companion.CompanionApplication;
import com.renralia.companion.account.util.AccountStore;
import com.renralia.companion.appstore.entity.AppInfo;
import com.renralia.companion.appstore.entity.CategoryData;
import com.renralia.companion.appstore.entity.NamedValue;
import com.renralia.companion.appstore.entity.TaskEntry;
import com.renralia.companion.appstore.util.AppStoreDeviceInfo;
import com.renralia.wear.common.locale.LocaleUtil;
import com.renralia.speech.util.DeviceIdUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppRequestManager {
    /**
     * Called only with a non-empty list, because an empty result is sent to the error listener
     * instead.
     */
    public interface CategoryCallback {
        void onCategoriesLoaded(List<NamedValue> data);
    }

    /**
     * Shared by search, category lists and the detail lookup; the detail path delivers a list with
     * exactly one element.
     */
    public interface AppListCallback {
        void onAppsLoaded(List<AppInfo> data);
    }

    /**
     * Receives the rating summary, the per-star counts and the comment entries packed into one
     * CategoryData.
     */
    public interface CommentCallback {
        void onCommentsLoaded(CategoryData data);
    }

    /**
     * Adds uid and device_id to the caller's map in place, so a map passed in comes back holding
     * those two keys.
     */
    public static void fetchCategories(Map<String, String> paramMap, final CategoryCallback callback, final Response.ErrorListener listener) {
        List<String> paths = new ArrayList<String>();
        paths.add("category");
        // An empty final segment makes Uri.Builder end the path with a slash, giving
        // /api/category/.
        paths.add("");

        // A null map is replaced here so that the identity parameters can always be added.
        if(paramMap == null) {
            paramMap = new HashMap<String, String>();
        }
        // These put calls replace any uid or device_id the caller supplied.
        paramMap.put("uid", AccountStore.getInstance(CompanionApplication.getInstance()).getUid());
        paramMap.put("device_id", DeviceIdUtil.getDeviceId(CompanionApplication.getInstance()));
        String url = buildApiUrl(paths, paramMap);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, (JSONObject) null
                , new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                final List<NamedValue> values = parseCategories(response);
                // A non-zero status also ends up here, because parseCategories returns an empty
                // list in that case.
                if(values == null || (values.isEmpty())) {
                    listener.onErrorResponse(new VolleyError("empty data"));
                } else {
                    callback.onCategoriesLoaded(values);
                }
            }
        }, listener);

        // Nothing is sent until the request is queued, and the reply arrives later through the
        // listeners above.
        CompanionApplication.getInstance().requestQueue.add(request);
    }

    /**
     * The uid argument is sent as the appid query parameter, with pageid and num passed through as
     * text.
     */
    public static void fetchComments(int uid, int pageId, int num, final CommentCallback callback, final Response.ErrorListener listener) {
        List<String> paths = new ArrayList<String>();
        paths.add("get_all_comment");

        Map<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("appid", String.valueOf(uid));
        paramMap.put("pageid", String.valueOf(pageId));
        paramMap.put("num", String.valueOf(num));

        String url = buildApiUrl(paths, paramMap);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, (JSONObject) null
                , new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // A reply with a bad status is reported as a VolleyError with no message, before
                // any parsing.
                if(!isResponseOk(response)) {
                    listener.onErrorResponse(new VolleyError());
                    return;
                }
                final CategoryData values = parseComments(response);
                // parseComments returns null when either the data object or its star_info object
                // is missing.
                if(values == null ) {
                    listener.onErrorResponse(new VolleyError("empty data"));
                } else {
                    callback.onCommentsLoaded(values);
                }
            }
        }, listener);

        CompanionApplication.getInstance().requestQueue.add(request);
    }

    /**
     * Builds /store/search.json with k as the keywords, p as start, pn as page size and m as the
     * device description. Unlike the other calls, every parsed list reaches the callback,
     * including an empty one.
     */
    public static void searchApps(String keywords, int start, int size, final AppListCallback callback, final Response.ErrorListener listener,final Context context) {

        Uri.Builder builder = new Uri.Builder();
        builder.scheme("http")
                .encodedAuthority("market.example")
                .appendPath("store")
                .appendPath("search.json")
                .appendQueryParameter("k", keywords)
                .appendQueryParameter("p", String.valueOf(start))
                .appendQueryParameter("pn", String.valueOf(size))
                .appendQueryParameter("m", AppStoreDeviceInfo.getDeviceInfo(context));
        // appendQueryParameter percent-encodes each value, so keywords containing spaces or
        // ampersands cannot break the query string.
        String url = builder.build().toString();
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, (JSONObject) null
                , new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                final List<AppInfo> values = parseAppList(response);
                callback.onAppsLoaded(values);
            }
        }, listener);

        CompanionApplication.getInstance().requestQueue.add(request);
    }

    /**
     * Requests /store/sc.json with the category id, the start offset as p, the page size as pn and
     * the device description as m, then hands the URL to fetchAppListFromUrl.
     */
    public static void getAppsByCategory(String categoryId, final int start, final int size, final AppListCallback callback, final Response.ErrorListener listener, final Context context) {
        List<String> paths = new ArrayList<String>();
        paths.add("applist");
        paths.add(categoryId);
        paths.add(String.valueOf(start));
        paths.add(String.valueOf(size));
        paths.add("");
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("http")
                .encodedAuthority("market.example")
                .appendPath("store")
                .appendPath("sc.json")
                .appendQueryParameter("id", categoryId)
                .appendQueryParameter("p", String.valueOf(start))
                .appendQueryParameter("pn", String.valueOf(size))
                .appendQueryParameter("m", AppStoreDeviceInfo.getDeviceInfo(context));
        String requestUrl = builder.build().toString();
        // Logs the full request URL at verbose level, including the device description parameter.
        Log.v("AppRequest","getAppsByCategory requestUrl"+requestUrl);
        fetchAppListFromUrl(requestUrl, start, size, callback, listener);
    }

    /**
     * Requests /api/sublist/<id>/<start>/<size>/ with uid and device_id attached by
     * buildUrlWithDeviceParams, so this variant needs no Context.
     */
    public static void fetchSubCategoryApps(String categoryId, final int start, final int size, final AppListCallback callback, final Response.ErrorListener listener) {
        List<String> paths = new ArrayList<String>();
        paths.add("sublist");
        paths.add(categoryId);
        paths.add(String.valueOf(start));
        paths.add(String.valueOf(size));
        paths.add("");
        String requestUrl = buildUrlWithDeviceParams(paths);
        fetchAppListFromUrl(requestUrl, start, size, callback, listener);
    }

    /**
     * The request URL carries only the pkg parameter on /store/detail.json, and the reply is
     * handled by fetchSingleApp.
     */
    public static void fetchAppDetail(String pkg_name, Map<String, String> paramMap, final AppListCallback callback, final Response.ErrorListener listener) {
        List<String> paths = new ArrayList<String>();
        paths.add("detail_package");
        paths.add(pkg_name);
        paths.add("");
        Map<String, String> params = new HashMap<String, String>();
        params.put("uid", AccountStore.getInstance(CompanionApplication.getInstance()).getUid());
        params.put("device_id", DeviceIdUtil.getDeviceId(CompanionApplication.getInstance()));
        if(paramMap != null) {
            params.putAll(paramMap);
        }
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("http")
                .encodedAuthority("market.example")
                .appendPath("store")
                .appendPath("detail.json")
                .appendQueryParameter("pkg", pkg_name);
        String requestUrl = builder.build().toString();

        fetchSingleApp(requestUrl, callback, listener);
    }

    /**
     * Expects a status-0 reply whose data field is a single app object, and reports any other
     * reply through the error listener.
     */
    private static void fetchSingleApp(String url, final AppListCallback callback, final Response.ErrorListener listener) {
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, (JSONObject) null
                , new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if(!isResponseOk(response)) {
                    listener.onErrorResponse(new VolleyError());
                    return;
                }
                // If data is missing, or its packagename is empty so that parseAppInfo returns
                // null, the caller gets an "empty data" error.
                final JSONObject values = response.optJSONObject("data");
                AppInfo info = null;
                if(values != null)
                    info = parseAppInfo(values);
                if(info == null) {
                    listener.onErrorResponse(new VolleyError("empty data"));
                } else {
                    // Wraps the single result in a list so the detail call can reuse
                    // AppListCallback.
                    List<AppInfo> infos = new ArrayList<AppInfo>();
                    infos.add(info);
                    callback.onAppsLoaded(infos);
                }
            }
        }, listener);

        CompanionApplication.getInstance().requestQueue.add(request);
    }

    /**
     * Because parseAppList returns an empty list on bad status or bad JSON, those cases reach the
     * callback as an empty list rather than the error listener.
     */
    public static void fetchAppListFromUrl(String url, int start, int size, final AppListCallback callback, final Response.ErrorListener listener) {
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, (JSONObject) null
                , new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                final List<AppInfo> values = parseAppList(response);
                if(values == null) {
                    listener.onErrorResponse(new VolleyError("empty data"));
                } else {
                    callback.onAppsLoaded(values);
                }
            }
        }, listener);

        CompanionApplication.getInstance().requestQueue.add(request);
    }

    private static String buildApiUrl(List<String> paths, Map<String, String> paramMap) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("http").encodedAuthority("apps.example");
        builder.appendPath("api");
        for(String part:paths) {
            builder.appendPath(part);
        }
        String value = null;
        // With no map, the URL has no query string at all.
        if(paramMap == null) {
            value = builder.build().toString();
        } else {
            Iterator<String> keyIterator = paramMap.keySet().iterator();
            while(keyIterator.hasNext()) {
                String key = keyIterator.next();
                builder.appendQueryParameter(key, paramMap.get(key));
            }
            value = builder.build().toString();
        }
        return value;
    }

    /**
     * Attaches the account uid and the device id that the /api endpoints in this class receive.
     */
    private static String buildUrlWithDeviceParams(List<String> paths) {
        Map<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("uid", AccountStore.getInstance(CompanionApplication.getInstance()).getUid());
        paramMap.put("device_id", DeviceIdUtil.getDeviceId(CompanionApplication.getInstance()));
        return buildApiUrl(paths, paramMap);
    }

    /**
     * Returns true only when status reads as integer 0. A missing or non-numeric status gives
     * false, and a numeric string such as "0" also passes because getInt coerces it.
     */
    private static boolean isResponseOk(JSONObject response) {
        if(response == null) {
            return false;
        }
        try {
            int status = response.getInt("status");
            if(status == 0) {
                return true;
            }
        } catch (JSONException e) {
            return false;
        }
        return false;
    }

    /**
     * Missing fields become id 0 and name "" through the opt accessors, not an exception.
     */
    private static NamedValue parseCategory(JSONObject json) {
        final NamedValue item = new NamedValue();
        item.setId(json.optInt("id"));
        item.setName(json.optString("category_name"));
        return item;
    }

    private static List<NamedValue> parseCategories(JSONObject json) {
        List<NamedValue> list = new ArrayList<NamedValue>();
        // A bad status gives an empty list, which fetchCategories turns into an "empty data"
        // error.
        if(!isResponseOk(json)) {
            return list;
        }
        final JSONArray array = json.optJSONArray("data");
        if(array != null) {
            for(int i = 0; i < array.length(); i++) {
                JSONObject data = array.optJSONObject(i);
                list.add(parseCategory(data));
            }
        }
        return list;
    }

    private static List<AppInfo> parseAppList(JSONObject json) {
        final List<AppInfo> list = new ArrayList<AppInfo>();
        if(!isResponseOk(json)) {
            Log.d("AppRequestManager", "response is invalid");
            return list;
        }
        try {
            // getLong throws when size is absent, so a reply without size yields an empty list
            // even if data is present.
            @SuppressWarnings("unused")
            final long appNums = json.getLong("size");
            final JSONArray array = json.optJSONArray("data");
            if(array != null) {
                for(int i = 0; i < array.length(); i++) {
                    JSONObject data = array.optJSONObject(i);
                    if(data != null) {
                        AppInfo info = parseAppInfo(data);
                        // Entries with an empty packagename come back null from parseAppInfo and
                        // are dropped here.
                        if(info != null)
                            list.add(info);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Returns the text after the last slash. With no slash, lastIndexOf gives -1 and the whole
     * string comes back, e.g. "a/b/c.apk" gives "c.apk" and "c.apk" stays "c.apk".
     */
    public static String getFileName(String pathandFileName) {
        return pathandFileName.substring(pathandFileName.lastIndexOf("/") + 1);
    }

    /**
     * Returns null when packagename is empty or missing. Otherwise every setter is fed from a
     * named JSON field.
     */
    private static AppInfo parseAppInfo(JSONObject json) {
        AppInfo info = new AppInfo();
        if(TextUtils.isEmpty(json.optString("packagename"))) {
            info = null;
            return info;
        }
        try {
            // The locale decides whether the plain fields or their En-suffixed counterparts are
            // read.
            if (LocaleUtil.isChinese())//zh
            {
                info.setApkPath(json.optString("appname"));
                info.setCategory(json.optString("summary"));
                info.setUrl(json.optString("descript"));

            } else {
                info.setApkPath(json.optString("appnameEn"));
                info.setCategory(json.optString("summaryEn"));
                info.setUrl(json.optString("descriptEn"));

            }
            // Splits mApk and logo into the directory (keeping its trailing slash) and the file
            // name. Only the name is URL-encoded, so "dir/My App.apk" becomes "dir/My+App.apk".
            String file_name = getFileName(json.optString("mApk"));
            String file_path = json.optString("mApk").substring(0, json.optString("mApk").lastIndexOf("/") + 1);
            String logo_name = getFileName(json.optString("logo"));
            String logo_path = json.optString("logo").substring(0, json.optString("logo").lastIndexOf("/") + 1);
            try {
                file_name = URLEncoder.encode(file_name, "utf-8");
                logo_name = URLEncoder.encode(logo_name, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // The re-joined mApk URL goes to setIconUrl and the re-joined logo URL to setMd5.
            info.setIconUrl(file_path + file_name);
            info.setMd5(logo_path + logo_name);
            info.setFilePath(json.optString("vername"));
            info.setProgress(json.optInt("vercode"));
            // mApkSize is read as an int and then widened, so values beyond the int range do not
            // arrive intact.
            info.setDownloadedBytes((long) json.optInt("mApkSize"));
            info.setSummary(json.optString("packagename"));
            info.setAppName(json.optString("fApk"));
            info.setStatus(json.optInt("id"));
            info.setSize(json.optLong("createtime"));
        } catch(Exception e) {
            Log.w("VirtualCellItem", e);
        }
        return info;
    }

    /**
     * Returns null unless both data and data.star_info are objects, which fetchComments reports as
     * "empty data".
     */
    private static CategoryData parseComments(JSONObject json) {
        CategoryData sets = new CategoryData();
        final JSONObject data = json.optJSONObject("data");
        if(data == null) {
            return null;
        }
        // average_score is read as text and parsed, e.g. "4.5" becomes 4.5f, and a missing score
        // defaults to 0.
        sets.setRating(Float.parseFloat(data.optString("average_score", "0")));
        sets.setCount(data.optInt("comment_people"));
        final JSONObject data_star = data.optJSONObject("star_info");
        if (data_star == null) {
            return null;
        }
        final List<Integer> ids = new ArrayList<Integer>();
        // Index 0 holds star1 and index 4 holds star5, with 0 for any count that is missing.
        for(int i=1;i<=5;i++){
            ids.add(data_star.optInt("star"+i));//星级对应的人数
        }
        sets.setIds(ids);

        final List<TaskEntry> list = new ArrayList<TaskEntry>();
        final JSONArray data_array = data.optJSONArray("comments");
        // Items are set only when comments is a non-empty array; otherwise CategoryData keeps
        // whatever default it has.
        if(data_array != null && data_array.length() > 0 ){
            for(int i = 0; i < data_array.length(); i++) {
                JSONObject item = data_array.optJSONObject(i);
                TaskEntry entry = new TaskEntry();
                entry.setTitle(item.optString("avatar"));
                entry.setAuthor(item.optString("content"));
                entry.setUrl(item.optString("nickname"));
                entry.setProgress(item.optInt("score"));
                entry.setSize(item.optLong("time"));
                entry.setStatus(item.optInt("uid"));
                list.add(entry);
            }
            sets.setItems(list);
        }

        return sets;
    }
}
