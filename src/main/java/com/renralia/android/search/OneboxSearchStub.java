/*
 * Serves onebox search requests arriving over Binder by running each one on a shared worker pool,
 * posting it as JSON to an HTTP endpoint and handing the parsed result to the caller's
 * SearchCallback. search returns at once after queueing the work. The worker calls queryOnebox,
 * which builds the request body from the OneboxRequest, sends it and turns the reply into an
 * OneboxSearchResponse. A non-200 status, missing content or a caught exception inside queryOnebox
 * all end in the status-8 response, so the callback still gets a response when the query fails.
 */
package com.renralia.android.search;

import android.os.HandlerThread;
import android.os.RemoteException;

import com.renralia.android.location.LocationServiceImpl;
import com.renralia.android.search.internal.ISearchService;
import com.renralia.android.search.internal.OneboxSearchResponse;
import com.renralia.android.search.internal.SearchCallback;
import com.renralia.log.Logger;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Onebox search stub: posts each request to the search endpoint on a worker pool
 * and returns the parsed response through the callback.
 */
public class OneboxSearchStub extends ISearchService.SearchServiceStub {
    /**
     * Static, so all stub instances share these three threads, and further requests wait in the
     * pool's queue.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(3);
    private SearchService service;

    public OneboxSearchStub(SearchService service, String appkey) {
        this.service = service;
    }

    /**
     * @param callback receives the search response.
     * @param request the incoming request.
     */
    @Override
    public void search(final SearchCallback callback, final OneboxRequest request) {
        Logger.log("SearchServiceStub", "Request onebox");
        // The HandlerThread is never started here; the pool simply calls its run method on one of
        // its own threads.
        executor.submit(new HandlerThread("OneboxCaller") {
            @Override
            public void run() {
                Logger.log("SearchServiceStub", "Request onebox " + request.getTask() + " " + request.getSearchType());
                try {
                    callback.onSearchResponse(queryOnebox(request));
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private OneboxSearchResponse queryOnebox(OneboxRequest request) {
        String semantics = null;
        try {
            String restUrl;
            // Search type "pc" selects the pc endpoint and also adds output=watch below; any other
            // value, null included, uses the detail endpoint.
            if ("pc".equals(request.getSearchType())) {
                restUrl = "https://m.onebox.example/search/pc";
            }
            else {
                restUrl = "https://m.onebox.example/search/detail";
            }

            HttpPost post = new HttpPost(restUrl);
            JSONObject obj = new JSONObject();
            obj.put("task", request.getTask());
            obj.put("user_id", "");
            obj.put("device_id", "");
            String address = ",,,,,,";
            // Without a location in the request, the address comes from the service's cached
            // address; with one, the location is appended to the fixed comma prefix.
            if (request.getLocation() == null) {
                address = LocationServiceImpl.addressToString(LocationServiceImpl.getCachedAddress(service));
            } else {
                address += request.getLocation();
            }
            obj.put("address", address);
            if ("pc".equals(request.getSearchType())) {
                obj.put("output", "watch");
            }
            obj.put("version", String.valueOf(request.getVersionCode()));
            // A null app key is sent as a fixed literal instead.
            obj.put("appkey", request.getAppKey() == null ? "YOUR_APP_KEY" : request.getAppKey());
            obj.put("msg_id", UUID.randomUUID().toString());
            JSONArray array = new JSONArray();
            // Each ParamItem becomes a {key, value} object in the params array, in list order.
            for (ParamItem param : request.getParams()) {
                JSONObject item = new JSONObject();
                item.put("key", param.key);
                item.put("value", param.value);
                array.put(item);
            }
            obj.put("params", array);

            Logger.log("SearchServiceStub", "Call onebox with request " + obj.toString());
            StringEntity entity = new StringEntity(obj.toString(), "UTF-8");
            post.setEntity(entity);

            DefaultHttpClient client = new DefaultHttpClient();
            HttpResponse response = client.execute(post);
            Logger.log("SearchServiceStub", "Call onebox with status " + response.getStatusLine().getStatusCode());
            // Only HTTP 200 is parsed; any other status falls through to the status-8 response.
            if (response.getStatusLine().getStatusCode() == 200) {
                String result = EntityUtils.toString(response.getEntity());
                Logger.log("SearchServiceStub", "Call onebox with result " + result);
                JSONObject r = new JSONObject(result);
                if (r.has("content")) {
                    JSONObject resp = r.getJSONObject("content");
                    // getJSONArray throws if content lacks a data array, which lands in the catch
                    // and yields status 8; semantic is optional and stays null when absent.
                    JSONArray data = resp.getJSONArray("data");
                    if (resp.has("semantic")) {
                        JSONObject sem = resp.getJSONObject("semantic");
                        semantics = sem.toString();
                    }
                    // optString returns an empty string when msgId is missing.
                    return new OneboxSearchResponse(0, data.toString(), resp.optString("msgId"), semantics);
                }
            }
        } catch (Exception e) {
            Logger.log("SearchServiceStub", "Fail to get onebox response: " + e.getMessage(), e);
        }
        // Rejected response when the request fails or returns no content.
        return new OneboxSearchResponse(8, null, "", null);
    }

}
