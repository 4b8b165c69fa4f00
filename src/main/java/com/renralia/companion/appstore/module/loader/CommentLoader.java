/*
 * Loads one page of comments for an app and keeps every page loaded so far in the adapter's
 * ScrollState. For page 1, a new ScrollState holding the reply replaces any earlier one. For later
 * pages, the reply's items are appended to those in the current state's filter, and the merged
 * data becomes the new filter. The state also records the app id in firstVisible and the page
 * number in position. Later pages toggle the first LoadOptions flag around the request, while page
 * 1 only hides loading when done.
 */
package com.renralia.companion.appstore.module.loader;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.renralia.companion.appstore.core.messagemgr.MessageBus;
import com.renralia.companion.appstore.entity.CategoryData;
import com.renralia.companion.appstore.list.AppListAdapter;
import com.renralia.companion.appstore.list.AppListBase;
import com.renralia.companion.appstore.module.request.AppRequestManager;
import com.renralia.companion.appstore.module.request.RequestController;
import com.renralia.watch.common.CollectionUtil;

import java.util.ArrayList;
import java.util.List;

public class CommentLoader extends RequestController implements Response.ErrorListener, AppRequestManager.CommentCallback {

    int appId;
    private final int page;

    public CommentLoader(int appId, int requestCode, int page, AppListAdapter poster) {
        super(requestCode, poster);
        this.appId = appId;
        this.page = page;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        hideLoading();
        showMessage("获取评论数据失败,请检查网络环境");
    }

    public void loadComments() {
        // Pages after the first switch on the first LoadOptions flag, and the success path sets it
        // back to false.
        if (page > 1) poster.setLoadOptions(new AppListBase.LoadOptions(requestCode, true, true));
        AppRequestManager.fetchComments(appId, page, 20, this, this);
    }

    @Override
    public void onCommentsLoaded(final CategoryData data) {
        MessageBus.getInstance().post(new MessageBus.MessageTask() {
            @Override
            public void run() {
                AppListAdapter.ScrollState config = poster.getScrollState();
                if (config != null && page != 1) {
                    CategoryData cache = config.filter;
                    // append the new page to the comments already loaded
                    List comments = new ArrayList<>();
                    if (cache != null && !CollectionUtil.isEmpty(cache.getItems())) {
                        comments.addAll(cache.getItems());
                    }
                    if (!CollectionUtil.isEmpty(data.getItems())) {
                        comments.addAll(data.getItems());
                    }
                    // The reply object itself carries the merged list, so 20 cached comments plus
                    // 20 new ones give 40 items.
                    data.setItems(comments);
                    config.filter = data;
                } else {
                    config = new AppListAdapter.ScrollState(requestCode, data);
                }
                config.firstVisible = appId;
                config.position = page;
                poster.setScrollState(config);
                if (page > 1) {
                    poster.setLoadOptions(new AppListBase.LoadOptions(requestCode, false, true));
                } else {
                    hideLoading();
                }
            }
        });
    }
}
