/*
 * Menu screen with rows for the phone app update, the watch firmware update, feedback, about,
 * instructions and legal pages. The phone check goes through an UpdateManager set up in initViews;
 * a finished download is installed from onDownloadStatus, and the manager is released in
 * onDestroy. The watch check needs a stored Bluetooth flag and a network, then shows a blocking
 * progress dialog and asks OtaUpdateManager for status. The dialog sits in a static field so that
 * the static DismissHandler can close it when it receives message 3.
 */
package com.renralia.companion.more;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.renralia.companion.AboutActivity;
import com.renralia.companion.InstructionsActivity;
import com.renralia.companion.LegalActivity;
import com.renralia.companion.R;
import com.renralia.companion.base.BaseActivity;
import com.renralia.companion.ota.OtaUpdateManager;
import com.renralia.companion.upgrade.UpdateManager;
import com.renralia.watch.common.NetworkUtils;
import com.renralia.wear.common.locale.LocaleUtil;
import com.umeng.analytics.MobclickAgent;

public class MoreActivity extends BaseActivity implements UpdateManager.UpdateListener{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_more);
		initViews();
	}

	private void initViews() {
		showTitleBar();
		setTitleBarTitle(getResources().getString(R.string.main_menu_about_us));	
		RelativeLayout checkPhoneVesion = (RelativeLayout) findViewById(R.id.check_update_phone);
		RelativeLayout checkWatVersion = (RelativeLayout) findViewById(R.id.check_update_watch);
		RelativeLayout feedback = (RelativeLayout) findViewById(R.id.rl_feedback);
		RelativeLayout aboutUs = (RelativeLayout) findViewById(R.id.rl_about_us);
		RelativeLayout feInstruc = (RelativeLayout) findViewById(R.id.rl_instruc);
		RelativeLayout repasll = (RelativeLayout) findViewById(R.id.rl_legal);

		checkPhoneVesion.setOnClickListener(new MenuClickListener());
		checkWatVersion.setOnClickListener(new MenuClickListener());
		feedback.setOnClickListener(new MenuClickListener());
		aboutUs.setOnClickListener(new MenuClickListener());
		feInstruc.setOnClickListener(new MenuClickListener());
		repasll.setOnClickListener(new MenuClickListener());
		// When LocaleUtil.isChinese() is false, the instructions and legal rows are hidden.
		if (!LocaleUtil.isChinese()) {
			feInstruc.setVisibility(View.GONE);
			repasll.setVisibility(View.GONE);
		}
		// Must be created here, before any click, because the update row and onDestroy use it
		// without a null check.
		updateManager = new UpdateManager(this);
		updateManager.setUpdateListener(this);
		updateManager.setSwCode("20160427");
		updateManager.setSwId(20);
		updateManager.setApkName("FitWear.apk");
	}
		private static ProgressDialog progressDialog;
		/**
		 * Dismisses any dialog still showing, so only one exists. The new dialog is indeterminate
		 * and the user cannot cancel it, so only dismissProgressDialog closes it.
		 */
		private void showProgressDialog(){
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			String msg = getResources().getString(R.string.ota_updateing);
			progressDialog  = ProgressDialog.show(this, null, msg, true, false);	
		}
		/**
		 * Clears the field after dismissing, so repeated calls from the handler and from onDestroy
		 * do nothing.
		 */
		private static void dismissProgressDialog() {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		}
		
		/**
		 * Runs on the given looper; what 3 closes the watch-update dialog and all other codes are
		 * ignored.
		 */
		public static class DismissHandler extends Handler{
			
			public DismissHandler(Looper looper){
				super(looper);
			}
             @Override
            public void handleMessage(Message msg) {
            	 switch(msg.what){
            	 case 3:
            		 dismissProgressDialog();
            		 	 
            		 break;
            		}
            }	 
		}
		
		public boolean isBluetoothConnected(){
			// A missing flag reads as false and counts as disconnected.
			SharedPreferences preference = getSharedPreferences("isConnected", Context.MODE_PRIVATE);
			return preference.getBoolean("isBuleToothConnected", false);
		}
   
		class MenuClickListener implements View.OnClickListener {

			@Override
			public void onClick(View v) {
				Intent it;
				switch (v.getId()) {
				
				case R.id.check_update_phone:
					if(NetworkUtils.isNetworkAvailable(getApplicationContext())){
						updateManager.checkUpdateNow();

					}else{
						Toast.makeText(getApplicationContext(), R.string.net_error, Toast.LENGTH_SHORT).show();
					}
					break;
					
				case R.id.check_update_watch:
					// Bluetooth is checked before the network, so a disconnected watch gets its
					// own message and no dialog.
					if (!isBluetoothConnected()) {
						Toast.makeText(getApplicationContext(), R.string.disconnected, Toast.LENGTH_SHORT).show();
						break;
					}
					if(NetworkUtils.isNetworkAvailable(getApplicationContext())){
						showProgressDialog();
						OtaUpdateManager.getInstance().setForceUpdate(true);
						OtaUpdateManager.getInstance().requestStatus();
					}else{
						Toast.makeText(getApplicationContext(), R.string.net_error, Toast.LENGTH_SHORT).show();
					}
					break;
					
				case R.id.rl_feedback:
                     it  = new Intent(MoreActivity.this, FeedBackActivity.class);
 					 startActivity(it);
					break;

				case R.id.rl_about_us:
					// This AboutActivity is the one imported from com.renralia.companion, not the
					// class of the same name in this package.
					it = new Intent(MoreActivity.this, AboutActivity.class);
					startActivity(it);
					break;
				
				case R.id.rl_instruc:
					it = new Intent(MoreActivity.this, InstructionsActivity.class);
					startActivity(it);
					break;
					
				case R.id.rl_legal:
					it = new Intent(MoreActivity.this, LegalActivity.class);
					startActivity(it);
					break;
					
				default:
					break;

				}
			}

		}

		@Override
		protected void onResume() {
			super.onResume();
			MobclickAgent.onResume(this);
		}

		@Override
		protected void onPause() {
			super.onPause();
			MobclickAgent.onPause(this);
		}
		
		@Override
        protected void onDestroy() {
		    super.onDestroy();
		    // Closes a dialog still open when the screen goes away, then releases the update
		    // manager.
		    dismissProgressDialog();
		    updateManager.release();
		}

		  UpdateManager updateManager;
		  

		   @Override
			public void onVersionChecked(UpdateManager.VersionContent version) {
				
			}

			@Override
			public void onDownloadStatus(Boolean success, CharSequence error) {
				// Only a successful download triggers the install, using the manager's own
				// download directory and APK name; failures are ignored here.
				if (success) {
					updateManager.installApk(updateManager.getDownloadDir(), updateManager.getApkName());
				}
			}

			@Override
			public boolean isSilent() {
				return false;
			}
}
