/*
 * Loads one page of app search results for a keyword and merges them into the adapter's current
 * query. load shows a loading state: a spinner for page 1, or load-more options for later pages.
 * It then calls AppRequestManager.searchApps with a page size of 20, passing itself as both the
 * success and the error callback. onAppsLoaded runs on MessageBus. It starts a fresh result for
 * page 1 or a missing query, otherwise appends the mapped entries to the existing items, and hands
 * the query back to the adapter.
 */
package com.renralia.companion.appstore.module.search;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.renralia.companion.appstore.entity.AppInfo;
import com.renralia.companion.appstore.entity.DownloadEntry;
import com.renralia.companion.appstore.list.AppListAdapter;
import com.renralia.companion.appstore.list.AppListBase;
import com.renralia.companion.appstore.core.messagemgr.MessageBus;
import com.renralia.companion.appstore.mapping.AbstractMapper;
import com.renralia.companion.appstore.module.request.AppRequestManager;
import com.renralia.companion.appstore.module.request.RequestController;

import java.util.ArrayList;
import java.util.List;

public class SearchListRequest extends RequestController implements Response.ErrorListener, AppRequestManager.AppListCallback {
    private final int page;
    private final String keyword;
    private Context context;

    public SearchListRequest(int requestId, String key, int page, AppListAdapter poster, Context context) {
        super(requestId, poster);
        this.keyword = key;
        this.page = page;
        this.context = context;
    }

    @Override
    public void onAppsLoaded(final List<AppInfo> appItems) {
        MessageBus.getInstance().post(new MessageBus.MessageTask() {

            @Override
            public void run() {
                hideLoading();
                AppListAdapter.AppQuery query = poster.getQuery();
                // Page 1 always replaces the previous result, while later pages append: page 2's
                // entries follow page 1's.
                if (query == null || query.result == null || page == 1) {
                    query = new AppListAdapter.AppQuery(keyword, requestCode);
                    query.result = new AppListAdapter.ResultPage();

                    query.result.items = new ArrayList<DownloadEntry>();
                }

                // A null or empty page leaves the items and the page number unchanged, but the
                // loading state and setQuery still run.
                if (appItems != null && appItems.size() > 0) {
                    query.result.page = page;
                    // A new list is built instead of adding in place, so setQuery receives a
                    // different list object.
                    ArrayList<DownloadEntry> downloads = new ArrayList<DownloadEntry>();
                    downloads.addAll(query.result.items);
                    AbstractMapper<AppInfo, DownloadEntry> mapper = createEventSource();
                    downloads.addAll(mapper.convertList(appItems));
                    query.result.items = downloads;
                }

                // Replaces the options set in load, where the second flag was true, with the same
                // options and that flag false.
                if (page > 1) {
                    poster.setLoadOptions(new AppListBase.LoadOptions(requestCode, false, true));
                } else {
                    hideLoading();
                }
                poster.setQuery(query);
            }
        });
    }


    @Override
    public void onErrorResponse(VolleyError error) {
        // Errors only hide loading and show a message; the adapter's query is left unchanged.
        hideLoading();
        showMessage("获取失败,请检查网络环境");
    }

    public void load() {
        if (page > 1) {
            poster.setLoadOptions(new AppListBase.LoadOptions(requestCode, true, true));
        } else {
            showLoading();
        }


        AppRequestManager.searchApps(keyword, page, 20, this, this, context);
    }

}
