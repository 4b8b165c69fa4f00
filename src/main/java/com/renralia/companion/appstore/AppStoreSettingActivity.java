/*
 * Edits three update preferences held by UpdatePrefs and shows whether fitwear version checking is
 * on. setupViews sets each toggle from its stored value and then attaches listeners that write
 * every later change straight back. The version-check line opens LocalAppActivity and reads its
 * value only once, in onCreate.
 */
package com.renralia.companion.appstore;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.renralia.companion.R;
import com.renralia.companion.appstore.util.UpdatePrefs;
import com.renralia.companion.base.BaseActivity;
import com.renralia.companion.view.ToggleButton;

public class AppStoreSettingActivity extends BaseActivity {

    private ToggleButton autoUpdateSwitch;
    private ToggleButton autoDeleteSwitch;
    private ToggleButton notifyUpdateSwitch;
    private TextView versionText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.appstore_setting);
        setupViews();
    }

    private void setupViews() {
        // mActionBar may be null, in which case the screen keeps no title.
        if (mActionBar != null) {
            mActionBar.setTitle(R.string.app_store_setting);
        }
        autoUpdateSwitch = (ToggleButton) findViewById(R.id.switch_auto_update);
        autoDeleteSwitch = (ToggleButton) findViewById(R.id.switch_auto_delete);
        notifyUpdateSwitch = (ToggleButton) findViewById(R.id.switch_notify_update);
        versionText = (TextView) findViewById(R.id.tv_check_version);
        // Tapping the version-check row opens LocalAppActivity.
        findViewById(R.id.check_fitwear_version).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setClass(AppStoreSettingActivity.this,
                                LocalAppActivity.class);
                        AppStoreSettingActivity.this.startActivity(intent);
                    }

                });
        // Read only here, so a change made in LocalAppActivity shows only after this activity is
        // created again.
        if (UpdatePrefs.getInstance().isCheckFitwearVersion()) {
            this.versionText.setText(getResources().getString(
                    R.string.fitwear_version_check_open));
        } else {
            this.versionText.setText(getResources().getString(
                    R.string.fitwear_version_check_close));
        }
        // Each toggle starts from its stored value. No listener is attached yet, so this initial
        // sync cannot write anything back.
        if (UpdatePrefs.getInstance().isWifiAutoUpdate()) {
            autoUpdateSwitch.turnOn();
        } else {
            autoUpdateSwitch.turnOff();
        }
        if (UpdatePrefs.getInstance().isDeleteApkWhenInstalled()) {
            autoDeleteSwitch.turnOn();
        } else {
            autoDeleteSwitch.turnOff();
        }
        if (UpdatePrefs.getInstance().isEnableUpdateNotify()) {
            notifyUpdateSwitch.turnOn();
        } else {
            notifyUpdateSwitch.turnOff();
        }
        // Each listener stores its toggle's new state under its matching UpdatePrefs setter on
        // every change.
        autoUpdateSwitch.setOnToggleChanged(new ToggleButton.OnToggleChangedListener() {

            @Override
            public void onToggleChanged(boolean on) {
                UpdatePrefs.getInstance().setWifiAutoUpdate(on);
            }
        });
        autoDeleteSwitch.setOnToggleChanged(new ToggleButton.OnToggleChangedListener() {

            @Override
            public void onToggleChanged(boolean on) {
                UpdatePrefs.getInstance().setDeleteApkWhenInstalled(on);
            }
        });
        notifyUpdateSwitch.setOnToggleChanged(new ToggleButton.OnToggleChangedListener() {

            @Override
            public void onToggleChanged(boolean on) {
                UpdatePrefs.getInstance().setEnableUpdateNotify(on);
            }
        });
    }

}
