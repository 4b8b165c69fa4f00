/*
 * Opens app store screens from the given Activity by starting explicit intents: the detail screen
 * for a download entry, or the search screen. Messages are ignored, and the params bundle is not
 * used.
 */
package com.renralia.companion.appstore;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.renralia.companion.appstore.entity.DownloadEntry;

public class ActivityAppNavigator implements AppNavigator {

    Activity activity;

    public ActivityAppNavigator(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void showMessage(String message) {
    }

    @Override
    public void openAppDetail(DownloadEntry data, Bundle params) {
        Intent intent = new Intent();
        // Without info, the package name is passed as "_id"; otherwise info's summary is passed.
        intent.putExtra("_id", data.info == null ? data.packageName : data.info.getSummary());
        intent.setClass(activity, AppDetailActivity.class);
        activity.startActivity(intent);
    }

    @Override
    public void openSearch() {
        Intent intent = new Intent();
        intent.setClass(activity, AppSearchActivity.class);
        activity.startActivity(intent);
    }

}
