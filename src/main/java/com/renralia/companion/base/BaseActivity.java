/*
 * Gives screens a shared action bar setup: onCreate turns on the up arrow, and the home item
 * finishes the activity. showTitleBar can swap the action bar's content for a custom layout, whose
 * title and back view the other helpers then reach. It needs mActionBar, so it can only run after
 * onCreate.
 */
package com.renralia.companion.base;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.renralia.companion.R;

/**
 * Base of the app's screens. When the theme has an action bar, its up button closes the screen;
 * showTitleBar() puts the app's own title bar (a back button and a title) in its place.
 */
public class BaseActivity extends Activity {

    /**
     * Null when the theme has no action bar.
     */
    protected ActionBar mActionBar;

    /**
     * Set only by showTitleBar; it stays null without an action bar.
     */
    private View titleBarBack;
    private TextView titleBarTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActionBar = getActionBar();
        if (mActionBar != null) {
            mActionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Finishes the screen on the up arrow and returns true so the item is not handled again;
        // other items get the default handling.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Replaces the action bar's content with the title bar. Its title starts as the activity's
     * title, and its back button acts as the back key until a subclass sets another listener.
     */
    protected void showTitleBar() {
        if (mActionBar == null) {
            return;
        }
        // Keeping only DISPLAY_SHOW_CUSTOM hides the standard title and up arrow, so only the
        // custom layout shows.
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        mActionBar.setCustomView(R.layout.title_bar);
        View titleBar = mActionBar.getCustomView();
        titleBarBack = titleBar.findViewById(R.id.titlebar_back);
        titleBarTitle = (TextView) titleBar.findViewById(R.id.titlebar_title);
        titleBarTitle.setText(getTitle());
        // The back view goes through onBackPressed, so a subclass that overrides that method
        // changes this button too.
        titleBarBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Does nothing before showTitleBar or without an action bar, because the title view is still
     * null then.
     */
    protected void setTitleBarTitle(String title) {
        if (titleBarTitle != null) {
            titleBarTitle.setText(title);
        }
    }

    /**
     * Null until showTitleBar has shown the title bar.
     */
    protected View getTitlebarBack() {
        return titleBarBack;
    }
}
