/*
 * Shared lifecycle for the store screens: onCreate builds the screen's navigator and passes the
 * launch intent to handleIntent before setContentView, so subclasses must not touch views there.
 * While the screen is resumed, the navigator is attached to the application's single
 * AppMainController, and it is detached in onPause before the superclass call.
 */
package com.renralia.companion.appstore;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.renralia.companion.CompanionApplication;
import com.renralia.companion.appstore.controllers.AppMainController;

/**
 * Base of the store's screens: reads the intent before the screen's own setup, shows the layout
 * the screen names, and lends the controller a navigator while the screen is resumed.
 */
public class AppBaseActivity extends FragmentActivity {

    private AppNavigator navigator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        navigator = new ActivityAppNavigator(this);
        handleIntent(getIntent(), navigator);
        // Subclasses that return 0 must call setContentView themselves after super.onCreate.
        if (getLayoutId() != 0) {
            setContentView(getLayoutId());
        }
    }

    /**
     * The screen's layout; 0 when the screen sets its own.
     */
    protected int getLayoutId() {
        return 0;
    }

    protected void handleIntent(Intent intent, AppNavigator navigator) {
    }

    @Override
    protected void onResume() {
        super.onResume();
        getController().attachNavigator(navigator);
    }

    @Override
    protected void onPause() {
        getController().detachNavigator(navigator);
        super.onPause();
    }

    protected AppMainController getController() {
        return CompanionApplication.getInstance().getAppController();
    }
}
