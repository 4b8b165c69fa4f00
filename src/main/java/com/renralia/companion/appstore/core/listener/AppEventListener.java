/*
 * Callback interface, tagged with the empty MessageMarker, that carries no behavior itself. Its
 * eight methods let an implementer hear of list scroll state, app queries and status, refreshes,
 * removals and download changes.
 */
package com.renralia.companion.appstore.core.listener;

import com.renralia.companion.appstore.core.messagemgr.MessageMarker;
import com.renralia.companion.appstore.entity.DownloadEntry;
import com.renralia.companion.appstore.list.AppListAdapter.AppItemResult;
import com.renralia.companion.appstore.list.AppListAdapter.AppQuery;
import com.renralia.companion.appstore.list.AppListAdapter.ScrollState;
import com.renralia.companion.appstore.list.AppListBase.LoadOptions;
import com.renralia.companion.appstore.list.AppListBase.TabItem;

public interface  AppEventListener  extends MessageMarker{

    public void onAppEvent(ScrollState state);

    public void onAppUpdate(AppQuery query);

    public void onRefresh();

    public void onAppRemoved(DownloadEntry app);

    /**
     * Unlike onAppRemoved, this receives only the package name string and not a DownloadEntry.
     */
    public void onPackageRemoved(String packageName);

    public void onAppStatus(AppItemResult result);

    public void onDownloadUpdate(LoadOptions options);
    
    public void onDownloadEvent(TabItem item);
}
