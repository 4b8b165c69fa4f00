/*
 * Requests the category list for this build, tagging the request with the package's UMENG_CHANNEL
 * meta-data as source and its version code. The categories reach the adapter through setCategories
 * inside a MessageBus task. On error, only a failure message is shown.
 */
package com.renralia.companion.appstore.module.loader;

import android.content.pm.PackageInfo;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.renralia.companion.appstore.core.messagemgr.MessageBus;
import com.renralia.companion.appstore.entity.NamedValue;
import com.renralia.companion.appstore.list.AppListAdapter;
import com.renralia.companion.appstore.module.request.AppRequestManager;
import com.renralia.companion.appstore.module.request.RequestController;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChannelLoader extends RequestController implements Response.ErrorListener, AppRequestManager.CategoryCallback {

    private PackageInfo packageInfo;

    public ChannelLoader(PackageInfo packageInfo, int requestCode, AppListAdapter poster) {
        super(requestCode, poster);
        this.packageInfo = packageInfo;
    }

    @Override
    public void onErrorResponse(VolleyError error) {

        showMessage("获取失败,请检查网络环境");
    }

    public void loadChannel() {
        showLoading();
        Map<String, String> param = new HashMap();
        // metaData must be present for this call to succeed. The channel value can be of any type,
        // so its string form is sent, and a missing channel puts source with a null value.
        Object channel = packageInfo.applicationInfo.metaData.get("UMENG_CHANNEL");
        param.put("source", channel == null ? null : channel.toString());
        param.put("version_code", String.valueOf(packageInfo.versionCode));
        AppRequestManager.fetchCategories(param, this, this);
    }

    @Override
    public void onCategoriesLoaded(final List<NamedValue> categories) {
        MessageBus.getInstance().post(new MessageBus.MessageTask() {
            @Override
            public void run() {
                poster.setCategories(categories);
            }
        });
    }
}
