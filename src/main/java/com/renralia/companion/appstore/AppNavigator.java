/*
 * Navigation actions a screen can request: show a message, open an entry's detail, or open search.
 */
package com.renralia.companion.appstore;

import android.os.Bundle;

import com.renralia.companion.appstore.entity.DownloadEntry;

public interface AppNavigator {
    public void showMessage(String message);
    public void openAppDetail(DownloadEntry data, Bundle params);
    public void openSearch();
}
