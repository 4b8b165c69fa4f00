/*
 * Listener for DownloadEntry items added or removed and for the resulting count, tagged by
 * MessageMarker.
 */
package com.renralia.companion.appstore.core.listener;

import com.renralia.companion.appstore.core.messagemgr.MessageMarker;
import com.renralia.companion.appstore.entity.DownloadEntry;

public interface ItemListener extends MessageMarker{
    public void onItemAdded(DownloadEntry entry);

    public void onItemRemoved(DownloadEntry remove);

    public void onCountChanged(int count);
}
