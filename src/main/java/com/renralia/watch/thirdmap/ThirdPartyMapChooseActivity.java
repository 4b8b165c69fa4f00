/*
 * Screen that lets the user pick which installed map app opens a route or a place passed in by the
 * launching intent. onCreate reads the extras into fields, choosing navigation or place mode by
 * whether an endAddress extra exists. It then shows only the rows for installed map apps, or shows
 * a toast and closes if there are none. Each row's click handler may first store the tapped
 * package as the default in the "setting" preferences. It then starts that app through
 * MapIntentHelper (or, for Baidu navigation, through this class's own Baidu URI) and finishes
 * whether or not the launch worked, with launch failures only logged.
 */
package com.renralia.watch.thirdmap;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.renralia.companion.R;
import com.renralia.companion.common.DebugLog;
import com.umeng.analytics.MobclickAgent;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Locale;

public class ThirdPartyMapChooseActivity extends Activity {
	private static final String KEY_DEFAULT_POI_MAP = "defaultPOIMap";
	private static final String TAG = "ThirdPartyMapChooseActivity";
	private String poiName;

	// 0navi,1poi
	private int chooseMode;
	/**
	 * Mirrors the default checkbox through its change listener; it stays false until the user
	 * ticks the box, so nothing is saved otherwise.
	 */
	private boolean defaultChecked;
	/**
	 * Passed on as the start name in navigation mode, and as the place label for Baidu and Sogou
	 * in place mode.
	 */
	private String centerAddress;
	private String startLat;
	private String startLng;
	private String endAddress;
	private String endLat;
	private String endLng;
	private String travelMode;
	private String startCity;
	private String endCity;
	private String msgId;
	private String task;
	private String query;
	private String type;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_third_map_choose);
		readIntentExtras();
		// NameNotFoundException comes from getApplicationIcon when a package listed as installed
		// can't be found a moment later. It is only printed, and the screen keeps whatever rows
		// were already set up.
		try {
			initMapIcons();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	private void readIntentExtras() {
		// Navigation mode is chosen when the intent carries an endAddress key, even if its value
		// is null. Missing extras leave the matching fields null.
		if (getIntent().hasExtra("endAddress")) {
			chooseMode = 0;
			endAddress = getIntent().getStringExtra("endAddress");
			startLat = getIntent().getStringExtra("lat");
			startLng = getIntent().getStringExtra("lng");
			endLat = getIntent().getStringExtra("endLat");
			endLng = getIntent().getStringExtra("endLng");
			travelMode = getIntent().getStringExtra("mode");
			startCity = getIntent().getStringExtra("startCity");
			endCity = getIntent().getStringExtra("endCity");
		} else {
			chooseMode = 1;
			// In place mode the lat and lng extras hold the place's own position, which later goes
			// to createPoiIntent as its center.
			startLat = getIntent().getStringExtra("lat");
			startLng = getIntent().getStringExtra("lng");
			poiName = getIntent().getStringExtra("name");
		}
		centerAddress = getIntent().getStringExtra("centerAddress");
		msgId = getIntent().getStringExtra("MSG_ID");
		task = getIntent().getStringExtra("TASK");
		query = getIntent().getStringExtra("QUERY");
		type = getIntent().getStringExtra("TYPE");
	}

	@Override
	public void onResume() {
		super.onResume();
		// Page start and end calls pair with the ones in onPause so the analytics library can
		// record time spent on this screen.
		MobclickAgent.onPageStart(ThirdPartyMapChooseActivity.class.getSimpleName());
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(ThirdPartyMapChooseActivity.class.getSimpleName());
		MobclickAgent.onPause(this);
	}

	public void onClickBaidu(View view) {
		if (DebugLog.enabled) {
			Log.d(TAG, "onClickBaidu chooseMode=" + chooseMode);
		}
		if (defaultChecked) {
			saveDefaultPoiMap("com.baidu.BaiduMap");
		}
		// Baidu navigation goes through startBaiduNavigation with its own version check, and the
		// RuntimeExceptions it throws are caught and logged here. finish runs in every case, so
		// the chooser closes even if nothing launched.
		if (chooseMode == 0) {
			try {
				startBaiduNavigation(this.centerAddress, this.startLat, this.startLng, this.endAddress, this.endLat, this.endLng, this);
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}
		} else if (chooseMode == 1) {
			startThirdPartyPoiMap(this.centerAddress, "com.baidu.BaiduMap");
		}
		finish();
	}

	/**
	 * return baidu map app version,if return value is 0 mean not install
	 */
	private static int getBaiduMapVersion(Context context) {
		// Turns the version name into an integer by deleting the dots: "10.2.0" becomes 1020 and
		// "4.8" becomes 48. A missing app or a name with letters throws, and the exception is
		// swallowed. A null version name skips the parse. In all these cases the result stays 0.
		int version = 0;
		try {
			String v = context.getPackageManager().getPackageInfo("com.baidu.BaiduMap", 0).versionName;
			if (v != null) {
				v = v.trim();
				if (v != null && v.length() > 0) {
					v = v.replace(".", "");
					v = v.trim();
					version = Integer.valueOf(v);
				}
			}
		} catch (Exception e) {
		}
		return version;
	}

	/**
	 * 调用百度地图显示导航
	 * 
	 * @param startPointName
	 *            如果为null则地图显示经纬度
	 */
	public static void startBaiduNavigation(String startPointName, String startLat, String startLng, String destPointName, String destLat, String destLng,
			final Activity activity) {

		// All four coordinates are required, because buildBaiduNaviUri parses each one with
		// Double.valueOf.
		if (TextUtils.isEmpty(startLat) || TextUtils.isEmpty(startLng) || TextUtils.isEmpty(destLat) || TextUtils.isEmpty(destLng)) {
			throw new RuntimeException("start point or end point can not be null.");
		}
		int baiduMapVersion = getBaiduMapVersion(activity);
		if (baiduMapVersion == 0) {
			throw new RuntimeException("BaiduMap app is not installed");
		} else if (baiduMapVersion < 500) {
			throw new RuntimeException("current baidumap app version not support navigation.");
		}

		String uri = buildBaiduNaviUri(startPointName, startLat, startLng, destPointName, destLat, destLng);
		try {
			// parseUri with flags 0 reads the intent: URI, whose fragment names the bdapp scheme
			// and the Baidu package. A URISyntaxException is only printed, so nothing opens.
			Intent intent = Intent.parseUri(uri, 0);
			activity.startActivity(intent); // 启动调用
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Names are optional and, when given, come before the coordinates, separated by '|'.
	 * Coordinates are reformatted with Locale.US so the decimal separator is always a dot, and %f
	 * gives six places, so "39.9" becomes latlng:39.900000. Non-numeric input throws
	 * NumberFormatException.
	 */
	private static String buildBaiduNaviUri(String startPointName, String startLat, String startLng, String destPointName, String destLat, String destLng) {

		StringBuffer bf = new StringBuffer();
		bf.append("intent://map/direction?");
		bf.append("origin=");
		if (startPointName != null) {
			bf.append("name:" + Uri.encode(startPointName) + "|");
		}
		bf.append(String.format(Locale.US, "latlng:%f,%f", Double.valueOf(startLat), Double.valueOf(startLng)));
		bf.append("&destination=");
		if (destPointName != null) {
			bf.append("name:" + Uri.encode(destPointName) + "|");
		}
		bf.append(String.format(Locale.US, "latlng:%f,%f", Double.valueOf(destLat), Double.valueOf(destLng)));
		bf.append("&coord_type=bd09ll");
		bf.append("&mode=navigation");
		bf.append("#Intent;scheme=bdapp;");
		bf.append("package=com.baidu.BaiduMap;");
		bf.append("end");
		return bf.toString();
	}

	public void onClickGaode(View view) {
		if (DebugLog.enabled) {
			Log.d(TAG, "onClickGaode");
		}
		if (defaultChecked) {
			saveDefaultPoiMap("com.autonavi.minimap");
		}
		if (chooseMode == 0) {
			// Concatenating with "" turns a null field into the text "null" before it reaches the
			// helper; centerAddress serves as the start name.
			startThirdPartyNaviMap("" + startLat, "" + startLng, centerAddress, endAddress, "com.autonavi.minimap");
		} else if (chooseMode == 1) {
			startThirdPartyPoiMap(centerAddress, "com.autonavi.minimap");
		}
		finish();
	}

	public void onClickGoogle(View view) {
		if (defaultChecked) {
			saveDefaultPoiMap("com.google.android.apps.maps");
		}
		if (chooseMode == 0) {
			startThirdPartyNaviMap("" + startLat, "" + startLng, centerAddress, this.endAddress, "com.google.android.apps.maps");
		} else if (chooseMode == 1) {
			startThirdPartyPoiMap(centerAddress, "com.google.android.apps.maps");
		}
		finish();
	}

	public void onClickSogo(View view) {
		if (defaultChecked) {
			saveDefaultPoiMap("com.sogou.map.android.maps");
		}
		if (chooseMode == 0) {
			startThirdPartyNaviMap("" + startLat, "" + startLng, centerAddress, this.endAddress, "com.sogou.map.android.maps");
		} else if (chooseMode == 1) {
			startThirdPartyPoiMap(centerAddress, "com.sogou.map.android.maps");
		}
		finish();
	}

	private void startThirdPartyNaviMap(String startLat, String startLng, String startAddress, String endAddress, String mapPackageName) {
		if (DebugLog.enabled) {
			Log.d(TAG, "startThirdPratyNaviMap startLat=" + startLat + ", startLng=" + startLng + ", startAddress=" + startAddress + ", endAddress="
					+ endAddress + ", mapPackageName=" + mapPackageName);
		}
		try {
			// endLat, endLng, travelMode and both cities come from fields rather than parameters,
			// so they hold whatever readIntentExtras stored.
			startActivity(MapIntentHelper.createNaviIntent(startLat, startLng, startAddress, endAddress, endLat, endLng, mapPackageName, travelMode,
					startCity, endCity));
		} catch (ThirdPartyMapException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	private void startThirdPartyPoiMap(String centerAddress, String mapPackageName) {
		if (DebugLog.enabled) {
			Log.d(TAG, "startThirdPratyPOIMap centerAddress=" + centerAddress + ", mapPackageName=" + mapPackageName);
		}
		try {
			if (DebugLog.enabled) {
				Log.d(TAG, "" + startLat + "," + startLng);
			}
			// startLat and startLng here hold the place's position read from the lat and lng
			// extras.
			startActivity(MapIntentHelper.createPoiIntent(centerAddress, mapPackageName, startLat, startLng, poiName));
		} catch (ThirdPartyMapException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	private void saveDefaultPoiMap(String packageName) {
		// Writes to the private "setting" file under defaultPOIMap. apply updates memory at once
		// and writes to disk in the background, and a later tap overwrites the earlier choice.
		SharedPreferences prefs = getSharedPreferences("setting", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(KEY_DEFAULT_POI_MAP, packageName);
		editor.apply();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumes the menu key by reporting it handled; every other key gets the default
		// handling.
		return keyCode == KeyEvent.KEYCODE_MENU ? true : super.onKeyDown(keyCode, event);
	}

	private void initMapIcons() throws PackageManager.NameNotFoundException {
		final ImageView baiduIcon = (ImageView) findViewById(R.id.baidu_imageview);
		final ImageView gaodeIcon = (ImageView) findViewById(R.id.gaode_imageview);
		final ImageView googleIcon = (ImageView) findViewById(R.id.google_imageview);
		final ImageView sogouIcon = (ImageView) findViewById(R.id.sogo_imageview);

		final View baiduLayout = findViewById(R.id.baidu_linearlayout);
		final View gaodeLayout = findViewById(R.id.gaode_linearlayout);
		final View googleLayout = findViewById(R.id.google_linearlayout);
		final View sogouLayout = findViewById(R.id.sogo_linearlayout);
		CheckBox defaultCheckBox = (CheckBox) findViewById(R.id.default_checkbox);
		// The listener is the only writer of defaultChecked, so the box's state when a row is
		// tapped decides whether that tap is saved.
		defaultCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				defaultChecked = isChecked;
			}
		});
		// The order of the returned list doesn't matter here, since each row is shown or hidden by
		// a contains check.
		ArrayList<String> installedMaps = MapIntentHelper.getInstalledMapPackages(this.getBaseContext());
		if (installedMaps.size() == 0) {
			Toast.makeText(this, R.string.no_map, Toast.LENGTH_SHORT).show();
			// finish does not return from this method, so the row setup below still runs and, with
			// an empty list, hides all four rows.
			finish();
		}

		if (installedMaps.contains("com.baidu.BaiduMap")) {
			baiduLayout.setVisibility(View.VISIBLE);
			// getApplicationIcon throws NameNotFoundException if the package vanished since the
			// check. The exception propagates to onCreate, leaving the later rows in their
			// layout's default state.
			baiduIcon.setImageDrawable(getPackageManager().getApplicationIcon("com.baidu.BaiduMap"));
		} else {
			baiduLayout.setVisibility(View.GONE);
		}

		if (installedMaps.contains("com.autonavi.minimap")) {
			gaodeLayout.setVisibility(View.VISIBLE);
			gaodeIcon.setImageDrawable(getPackageManager().getApplicationIcon("com.autonavi.minimap"));
		} else {
			gaodeLayout.setVisibility(View.GONE);
		}

		if (installedMaps.contains("com.google.android.apps.maps")) {
			googleLayout.setVisibility(View.VISIBLE);
			googleIcon.setImageDrawable(getPackageManager().getApplicationIcon("com.google.android.apps.maps"));
		} else {
			googleLayout.setVisibility(View.GONE);
		}

		if (installedMaps.contains("com.sogou.map.android.maps")) {
			sogouLayout.setVisibility(View.VISIBLE);
			sogouIcon.setImageDrawable(getPackageManager().getApplicationIcon("com.sogou.map.android.maps"));
		} else {
			sogouLayout.setVisibility(View.GONE);
		}
	}
}
