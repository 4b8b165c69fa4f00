/*
 * Ties one request code to an AppListAdapter so subclasses can push loading state, messages and an
 * entity mapper for that request into the list.
 */
package com.renralia.companion.appstore.module.request;

import com.renralia.companion.appstore.list.AppListAdapter;
import com.renralia.companion.appstore.list.AppListBase;
import com.renralia.companion.appstore.mapping.AppEntityMapper;

public abstract class RequestController {
    /**
     * Stamped onto every LoadOptions and TabItem sent to the adapter.
     */
    protected final int requestCode;
    protected final AppListAdapter poster;

    public RequestController(int requestCode, AppListAdapter poster) {
        this.requestCode = requestCode;
        this.poster = poster;
    }

    /**
     * showLoading and hideLoading differ only in the boolean flag.
     */
    public void showLoading() {
        poster.setLoadOptions(new AppListBase.LoadOptions(requestCode, true));
    }

    public void showMessage(String message) {
        poster.setTabItem(new AppListBase.TabItem(requestCode, message));
    }

    public void hideLoading() {
        poster.setLoadOptions(new AppListBase.LoadOptions(requestCode, false));

    }

    /**
     * Each call builds a new mapper bound to the same adapter.
     */
    public AppEntityMapper createEventSource() {
        return new AppEntityMapper(poster);
    }
}
