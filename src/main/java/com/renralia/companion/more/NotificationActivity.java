/*
 * Settings screen for message notifications, with a preview switch, an SMS popup switch, a row
 * that opens the system notification-listener settings, and a blacklist row. Both switches write
 * to the "notification_center_config" preferences through one shared editor. The preview switch
 * also greys out or restores the dependent rows. onResume reads the real listener permission each
 * time, so the state text is current after returning from the settings screen. The helper and the
 * editor are created after initViews and are used only from callbacks and onResume, which come
 * later.
 */
package com.renralia.companion.more;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.renralia.companion.NotifyBlacklistActivity;
import com.renralia.companion.R;
import com.renralia.companion.NotificationConfig;
import com.renralia.companion.base.BaseActivity;
import com.renralia.companion.notification.NotificationListenerHelper;
import com.renralia.stream.sms.SmsUtils;
import com.umeng.analytics.MobclickAgent;

public class NotificationActivity extends BaseActivity {
    private CheckBox switchView;
    /**
     * One editor is kept for the screen's lifetime; each switch listener puts its key and then
     * calls apply.
     */
    private SharedPreferences.Editor prefsEditor;
    private View permissionLayout;
    private TextView permissionStateText;
    private TextView icTitle, mmsTitle, blacklistTitle;
    private CheckBox switchMmsView;
    private View blacklistLayout;
    String smsPackage;
    
    private NotificationListenerHelper notificationHelper;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_center_44);
        initViews();
        initSmsPackageAndHelper();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The permission text shows the actual listener grant, separate from the preview switch.
        final int stateRes;
        if (notificationHelper.isListenerEnabled()) {
            stateRes = R.string.notification_enabled;
            permissionStateText.setTextColor(getResources().getColor(R.color.secondary_text));
        } else {
            stateRes = R.string.notification_disabled;
            permissionStateText.setTextColor(getResources().getColor(R.color.special_text));
        }
        permissionStateText.setText(stateRes);
		MobclickAgent.onResume(this);
    }

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

    /**
     * Created once in initSmsPackageAndHelper; the listeners call apply themselves, hence the lint
     * suppression.
     */
    @SuppressLint("CommitPrefEdits") private void initPrefsEditor() {
        prefsEditor = getSharedPreferences(
                "notification_center_config",
                MODE_PRIVATE).edit();
    }
    
    private void initSmsPackageAndHelper() {
        smsPackage = getDefaultSmsPackage();
        initPrefsEditor();
        notificationHelper = new NotificationListenerHelper(getApplicationContext());
    }
    
    /**
     * Below API 19 the fallback package is always used; on 19 and above, a null answer or any
     * exception also falls back to it.
     */
    private String getDefaultSmsPackage() {
    	String defaultPackage = "com.android.mms";
    	try {
    		if (Build.VERSION.SDK_INT >= 19) {
    			defaultPackage = Telephony.Sms.getDefaultSmsPackage(this);
    			if (defaultPackage == null) {
    				defaultPackage = "com.android.mms";
    			}
    		}
		} catch (Exception e) {
		}
    	return defaultPackage;
    }

    private void initViews() {
        showTitleBar();
        icTitle = (TextView) findViewById(R.id.tv_ic_view_title);
        mmsTitle = (TextView) findViewById(R.id.tv_mms_view_title);
        blacklistTitle = (TextView) findViewById(R.id.tv_ic_blacklist_title);
        
        switchView = (CheckBox) findViewById(R.id.switch_view);
        // Initial states are set before any listener is attached, so restoring them writes no
        // preferences. This matters because prefsEditor is still null at this point.
        switchView.setChecked(NotificationConfig
                .getMessagePreview(getApplicationContext()));

        switchMmsView = (CheckBox) findViewById(R.id.switch_mms_view);
        permissionLayout = findViewById(R.id.rl_set_permission);
        permissionStateText = (TextView) findViewById(R.id.tv_permission_state);
        blacklistLayout = findViewById(R.id.rl_set_blacklist);
        
        if (NotificationConfig.getMessageSms(getApplicationContext())) {
			switchMmsView.setChecked(true);
		} else {
			switchMmsView.setChecked(false);
		}
        
        // The dependent rows follow the stored preview setting, not the listener permission shown
        // in onResume.
        if (NotificationConfig.getMessagePreview(getApplicationContext())) {
			showPermissionEnabled();
		} else {
			showPermissionDisabled();
		}
        
        switchView
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                            boolean isChecked) {
                        if (isChecked) {
                            prefsEditor.putBoolean("message_preview", true);
                            showPermissionEnabled();
                        } else {
                            prefsEditor.putBoolean("message_preview",
                                    false);
                            showPermissionDisabled();
                        }
                        prefsEditor.apply();
                    }
                });
        
        switchMmsView
        .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

          	@Override
          	public void onCheckedChanged(CompoundButton buttonView,
          			boolean isChecked) {
          		// The popup is toggled before the preference is saved; both follow isChecked.
          		SmsUtils.enableSmsPopup(getApplication(), isChecked);
          		if (isChecked) {
          			prefsEditor.putBoolean("message_sms", true);
          		} else {
          			prefsEditor.putBoolean("message_sms", false);
          		}
          		prefsEditor.apply();
          	}
          });

        permissionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the listener settings screen; onResume picks up any change when the user
                // returns.
                notificationHelper.openListenerSettings(NotificationActivity.this, null);
            }
        });

        blacklistLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(NotificationActivity.this, NotifyBlacklistActivity.class);
                startActivityForResult(intent, 0);
            }
        });
    }
    
    /**
     * Preview on: the SMS switch is visible, titles use the normal colour and the blacklist row is
     * clickable.
     */
    private void showPermissionEnabled() {
        switchMmsView.setVisibility(View.VISIBLE);
        
        mmsTitle.setTextColor(getResources().getColor(R.color.permission_title_normal));
        icTitle.setTextColor(getResources().getColor(R.color.permission_title_normal));
        blacklistTitle.setTextColor(getResources().getColor(R.color.permission_title_normal));
        blacklistLayout.setEnabled(true);
    }
    
    private void showPermissionDisabled() {
        // INVISIBLE rather than GONE keeps the switch's space, so the row layout does not shift.
        switchMmsView.setVisibility(View.INVISIBLE);
       
        mmsTitle.setTextColor(getResources().getColor(R.color.info_grayed));
        icTitle.setTextColor(getResources().getColor(R.color.info_grayed));
        blacklistTitle.setTextColor(getResources().getColor(R.color.info_grayed));
        // Disabling the layout stops its click listener from opening the blacklist.
        blacklistLayout.setEnabled(false);
    }
}
