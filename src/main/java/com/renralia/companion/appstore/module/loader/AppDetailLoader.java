/*
 * Fetches details for one app by path and reports them to the app-state observers rather than to
 * the adapter. loadDetail shows the loading indicator and starts the request, passing this object
 * as both the success and the error listener. On success, a MessageBus task wraps the first
 * returned AppInfo with the request code and posts it to every OBSERVER_APP_STATE listener, then
 * hides loading. On error, loading is hidden and a failure tab item carrying the request code is
 * set on the adapter.
 */
package com.renralia.companion.appstore.module.loader;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.renralia.companion.appstore.core.listener.AppEventListener;
import com.renralia.companion.appstore.core.messagemgr.MessageBus;
import com.renralia.companion.appstore.core.messagemgr.MessageID;
import com.renralia.companion.appstore.entity.AppInfo;
import com.renralia.companion.appstore.list.AppListAdapter;
import com.renralia.companion.appstore.list.AppListBase;
import com.renralia.companion.appstore.module.request.AppRequestManager;
import com.renralia.companion.appstore.module.request.RequestController;

import java.util.List;
import java.util.Map;

public class AppDetailLoader extends RequestController implements Response.ErrorListener, AppRequestManager.AppListCallback {

    private final Map<String, String> params;
    private String url;
    private final String path;

    public AppDetailLoader(int requestCode, String url, String path, Map<String, String> params, AppListAdapter poster) {
        super(requestCode, poster);
        this.path = path;
        this.params = params;
        this.url = url;
    }


    @Override
    public void onAppsLoaded(final List<AppInfo> apps) {
        MessageBus.getInstance().post(new MessageBus.MessageTask() {
            @Override
            public void run() {
                // Only the first app is used, and a null or empty list still produces a result
                // with a null entry, so listeners hear back for this request code either way.
                final AppListAdapter.AppItemResult result = apps != null && apps.size() > 0 ? new AppListAdapter.AppItemResult(requestCode, createEventSource().convert(apps.get(0))) : new AppListAdapter.AppItemResult(requestCode, null);
                // The result is delivered to the OBSERVER_APP_STATE listeners, not put on the
                // adapter.
                MessageBus.getInstance().post(MessageID.OBSERVER_APP_STATE, new MessageBus.MessageCallback<AppEventListener>() {
                    @Override
                    public void onNotify() {
                        listener.onAppStatus(result);
                    }
                });
                // This runs right after the nested notification is posted, so the indicator closes
                // whether or not any app came back.
                hideLoading();
            }
        });
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        hideLoading();
        poster.setTabItem(new AppListBase.TabItem(requestCode, "获取数据失败"));
    }

    public void loadDetail() {
        showLoading();
        AppRequestManager.fetchAppDetail(path, params, this, this);
    }
}
