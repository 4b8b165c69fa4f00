/*
 * Remembers which system bars to colour and gives one colour to the enabled bars of the activity's
 * window.
 */
package com.renralia.companion.appstore.util;

import android.app.Activity;
import android.view.Window;

/**
 * Colours the status and navigation bars of a screen that draws behind them.
 */
public class SystemBarTintHelper {
    private final Window window;
    private boolean statusBarEnabled;
    private boolean navigationBarEnabled;

    public SystemBarTintHelper(Activity activity) {
        this.window = activity.getWindow();
    }

    public void setStatusBarEnabled(boolean enabled) {
        this.statusBarEnabled = enabled;
    }

    public void setNavigationBarEnabled(boolean enabled) {
        this.navigationBarEnabled = enabled;
    }

    /**
     * Both flags start false, so the enable setters must be called first or nothing changes. The
     * colour is applied only once and is not reapplied when a flag changes later.
     */
    public void setTintColor(int color) {
        if (statusBarEnabled) {
            window.setStatusBarColor(color);
        }
        if (navigationBarEnabled) {
            window.setNavigationBarColor(color);
        }
    }
}
