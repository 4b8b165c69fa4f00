/*
 * Loads one page of apps for a keyword and merges it into the adapter's cached result page for
 * that keyword. loadList chooses the request from the keyword's shape: a digits-only keyword goes
 * to getAppsByCategory and anything else goes to fetchSubCategoryApps, both with a page size of
 * 20. The success callback runs as a MessageBus task. It appends the converted apps to the cached
 * items and stores the page back under the same keyword. The loading indicator is shown and hidden
 * only when refresh is set.
 */
package com.renralia.companion.appstore.module.loader;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.renralia.companion.appstore.entity.AppInfo;
import com.renralia.companion.appstore.entity.DownloadEntry;
import com.renralia.companion.appstore.core.messagemgr.MessageBus;
import com.renralia.companion.appstore.list.AppListAdapter;
import com.renralia.companion.appstore.module.request.AppRequestManager;
import com.renralia.companion.appstore.module.request.RequestController;

import java.util.ArrayList;
import java.util.List;

public class AppListLoader extends RequestController implements Response.ErrorListener, AppRequestManager.AppListCallback {

    private String keyword;
    private final int page;
    private Context context;
    private boolean refresh;

    public AppListLoader(int requestCode, String keyword, int page, AppListAdapter poster, Context context, boolean refresh) {
        super(requestCode, poster);
        this.keyword = keyword;
        this.page = page;
        this.context = context;
        this.refresh = refresh;
    }


    @Override
    public void onAppsLoaded(final List<AppInfo> apps) {
        MessageBus.getInstance().post(new MessageBus.MessageTask() {
            @Override
            public void run() {
                AppListAdapter.ResultPage cache = poster.getResultPage(keyword);
                // Page 1 throws away any cached items, so a reload starts fresh instead of adding
                // its apps after the old ones.
                if (cache == null || page == 1) {
                    cache = new AppListAdapter.ResultPage();
                    cache.items = new ArrayList<DownloadEntry>();
                }
                // An empty reply keeps the cached items and page number but still stores the page,
                // so for page 1 it stores an empty list.
                if (apps != null && apps.size() > 0) {
                    cache.page = page;
                    ArrayList<DownloadEntry> apps2 = new ArrayList<DownloadEntry>();
                    apps2.addAll(cache.items);
                    apps2.addAll(createEventSource().convertList(apps));
                    cache.items = apps2;
                }
                poster.putResultPage(keyword, cache);
                if (refresh) hideLoading();
            }
        });
    }

    @Override
    public void onErrorResponse(VolleyError error) {

        showMessage("获取失败,请检查网络环境");
    }

    public void loadList() {
        if (refresh) showLoading();
        if (TextUtils.isDigitsOnly(keyword)) {
            AppRequestManager.getAppsByCategory(keyword, page, 20, this, this, context);
        } else {
            AppRequestManager.fetchSubCategoryApps(keyword, page, 20, this, this);
        }
    }
}
