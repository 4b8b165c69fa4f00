/*
 * Shows the About screen: a title bar and a version line built from the installed package's
 * version name, with analytics sessions opened in onResume and closed in onPause.
 */
package com.renralia.companion.more;

import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.widget.TextView;

import com.renralia.companion.R;
import com.renralia.companion.base.BaseActivity;
import com.umeng.analytics.MobclickAgent;

public class AboutActivity extends BaseActivity{
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState); 
		setContentView(R.layout.activity_about_44);
		setupViews();
	}
	

	private void setupViews(){
		showTitleBar();
		setTitleBarTitle(getResources().getString(R.string.about));
        TextView AppVersion = (TextView)findViewById(R.id.version);
        AppVersion.setText(getVersionText());
    }
	
	/**
	 * Drops the last dot-separated part of the version name, so "1.2.3" becomes "1.2", then
	 * appends it to the app name string.
	 */
	public String getVersionText() {
		String name = "";
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			name = info.versionName;
			if (name != null && name.length() > 0) {
				// If the name has no dot, lastIndexOf gives -1 and substring throws; the catch
				// then keeps the full version name.
				name = name.substring(0, name.lastIndexOf("."));
			} else {
				// A null or empty version name returns "" with no app name at all.
				return "";
			}
		} catch (Exception e) {
		}
		String text = getString(com.renralia.companion.R.string.app_name_assitant) + name;
		return text;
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
	
}
