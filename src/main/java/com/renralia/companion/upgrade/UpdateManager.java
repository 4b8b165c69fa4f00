/*
 * Checks a remote update service for a newer app version, downloads the package through the system
 * DownloadManager and prompts the user to install it. checkUpdate runs an UpdateCheckTask that
 * posts the current version, channel and software ids via HttpUtil and parses the JSON reply into
 * a VersionContent. handleResult then routes by updateMode and listener: silent callers only get
 * the result, while the others get dialogs, toasts or a Wi-Fi download. Download id and version
 * persist in the preferences file, and initDownload, reached through the first non-silent
 * setUpdateListener, must run before any download or download query.
 */
package com.renralia.companion.upgrade;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.widget.Toast;

import com.renralia.companion.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;

import org.json.JSONObject;

public class UpdateManager {
	protected Context context;

	/**
	 * isSilent() returning true makes handleResult only call onVersionChecked, and stops
	 * setUpdateListener from setting up downloads.
	 */
	public interface UpdateListener {
		public void onVersionChecked(VersionContent content);

		public void onDownloadStatus(Boolean success, CharSequence message);

		public boolean isSilent();
	};

	private SharedPreferences prefs;
	private UpdateCheckTask checkTask;
	private String channelCode;
	private ProgressDialog progressDialog;
	private int swId = 20;
	private String swCode = "20160427";
	private VersionContent versionContent;
	private UpdateListener updateListener = null;
	// 1: prompt at startup, 2: silent download over Wi-Fi, 3: prompt the user with dialogs and toasts
	private int updateMode = 3;

	/**
	 * Static, so the last parsed download URL is shared by all instances.
	 */
	public static String latestDownloadUrl = null;
	protected String currentVersion;

	// download
	DownloadManager downloadManager;
	DownloadCompleteReceiver downloadReceiver;
	/**
	 * -1 means no download is recorded; initDownload restores it from the "id" preference.
	 */
	private long downloadId = -1;
	private String downloadVersion = "";

	private String downloadDir = Environment.getExternalStoragePublicDirectory("Corvane").getPath();

	private String apkName = "FitWear.apk";
	protected static boolean checkingEnabled = false;

	/**
	 * Parsed reply of one check. hasNewVersion is set only when a download URL is present and the
	 * server version compares above the installed one.
	 */
	public class VersionContent implements Parcelable {
		public int successCode;
		public String title;
		public String content;
		public boolean hasNewVersion;
		public String version;
		public String downloadUrl;

		public int describeContents() {
			return 0;
		}

		public void writeToParcel(Parcel out, int flags) {
		}

		public String toString() {
			return "successCode:" + successCode + "  hasNewVersion:" + hasNewVersion + " title:" + title + " version:"
					+ version + " \r\n***********downLoadUrl:" + downloadUrl + " \r\n****content:" + content;
		}
	}

	/**
	 * The preferences file named here holds the download state and check times. The one-argument
	 * constructor uses "about", the file that the static hasNewVersion and UpgradeReceiver read.
	 */
	public UpdateManager(Context context, String name) {
		this.context = context;
		prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
		loadChannelCode();
	}

	/**
	 * initDownload runs only on the move from no listener to a non-silent one; later swaps just
	 * replace the reference.
	 */
	public void setUpdateListener(UpdateListener updateListener) {
		if (this.updateListener != updateListener) {
			if (this.updateListener == null && !updateListener.isSilent()) {// 第一次进入
				initDownload();
			}
			this.updateListener = updateListener;
		}
	}

	public void setApkName(String name) {
		this.apkName = name;
	}

	public String getDownloadDir() {
		return downloadDir;
	}

	public void setSwCode(String swCode) {
		this.swCode = swCode;
	}

	public void setSwId(int id) {
		this.swId = id;
	}

	public String getApkName() {
		return this.apkName;
	}

	/**
	 * Reads the first line of asset lc.txt as the channel code; on an IOException channelCode
	 * stays null.
	 */
	private void loadChannelCode() {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					new BufferedInputStream(context.getResources().getAssets().open("lc.txt"))));
			channelCode = reader.readLine();
			reader.close();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	public UpdateManager(Context context) {
		this(context, "about");
	}

	/**
	 * Falls back to "1.0.010101" when the package info can't be found.
	 */
	public String getCurVersion(Context context) {
		String curVersion = "1.0.010101";
		try {
			// 获取packagemanager的实例
			PackageManager packageManager = context.getPackageManager();
			PackageInfo packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
			curVersion = packInfo.versionName;
			Log.i("update", "channelCode:" + channelCode);
		} catch (PackageManager.NameNotFoundException ex) {
			Log.e("update", "getCurVersion:" + ex.getMessage());
		}
		return curVersion;
	}

	public void checkUpdateNow() {
		checkUpdate(true);
	}

	/**
	 * The progress dialog is built once and reused, and only in mode 3 with showProgress;
	 * cancelling it also cancels the running task. Any earlier task is cancelled before a new one
	 * starts, so only the latest check reaches onPostExecute.
	 */
	public void checkUpdate(boolean showProgress) {
		if (progressDialog == null && showProgress && updateMode == 3) {
			progressDialog = new ProgressDialog(context);
			progressDialog.setMessage(context.getText(R.string.wait_for_checking_update));
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
					if (checkTask != null)
						checkTask.cancel(true);
				}
			});
			progressDialog.setCanceledOnTouchOutside(false);
		}

		if (checkTask != null) {
			checkTask.cancel(true);
			checkTask = null;
		}
		checkTask = new UpdateCheckTask();

		if (showProgress && updateMode == 3) {
			progressDialog.show();
		}
		checkTask.execute();
	}

	/**
	 * Runs on the background thread. A fresh VersionContent is created before parsing, so when
	 * HttpUtil returns null and the JSON parse throws, the caller still gets one with successCode
	 * 0 and hasNewVersion false, which mode 3 reports as a failed check.
	 */
	private VersionContent requestVersion() {
		currentVersion = getCurVersion(context);
		try {
			JSONObject paramObj = new JSONObject();
			paramObj.put("channelCode", channelCode);
			paramObj.put("swCode", swCode);
			paramObj.put("swId", swId);
			paramObj.put("version", currentVersion);
			String postData = paramObj.toString();
			Log.i("update", postData);
			String url = "http://update.example/softapi/update/newsoft.htm";
			String responseString = HttpUtil.post(url, postData);
			Log.i("update", responseString + "**************************************************");
			versionContent = new VersionContent();
			JSONObject jobj = new JSONObject(responseString);
			if (!jobj.isNull("success")) {
				versionContent.successCode = jobj.optInt("success");
			}
			if (!jobj.isNull("soft")) {
				JSONObject softObj = jobj.optJSONObject("soft");
				if (!softObj.isNull("title")) {
					versionContent.title = softObj.optString("title");
				}
				if (!softObj.isNull("content")) {
					versionContent.content = softObj.optString("content");
				}
				if (!softObj.isNull("version")) {
					versionContent.version = softObj.optString("version");
				}
				if (!softObj.isNull("s_url")) {
					versionContent.downloadUrl = softObj.optString("s_url");
				}
				// Example: installed "1.2.9" and server "1.2.10" with an s_url give a negative
				// comparison and hasNewVersion true; without s_url the flag stays false whatever
				// the version.
				if (versionContent.downloadUrl != null) {
					latestDownloadUrl = versionContent.downloadUrl;
					try {
						if (versionContent.version != null)
							if (compareVersionNames(currentVersion, versionContent.version) < 0) {
								versionContent.hasNewVersion = true;
							}
					} catch (Exception e) {
					}
				}
			}
			Log.i("update", versionContent.toString());
		} catch (Exception ex) {
			Log.e("update", "checkUpdate:" + ex.getMessage());
		}

		return versionContent;
	}

	/**
	 * Compares dot-separated parts numerically, pads the shorter name with "0" parts, and uses
	 * String order for a non-numeric part. Examples: "1.2.10" vs "1.2.9" is positive at the third
	 * part; "1.2" vs "1.2.0" is 0; "" vs "1" is negative, because Long.valueOf("") throws and the
	 * strings are compared instead.
	 */
	public static int compareVersionNames(String a, String b) {
		String[] pa = a.split("\\.");
		String[] pb = b.split("\\.");
		for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
			String sa = i < pa.length ? pa[i].trim() : "0";
			String sb = i < pb.length ? pb[i].trim() : "0";
			int c;
			try {
				c = Long.valueOf(sa).compareTo(Long.valueOf(sb));
			} catch (NumberFormatException e) {
				c = sa.compareTo(sb);
			}
			if (c != 0) {
				return c;
			}
		}
		return 0;
	}

	/**
	 * True means no new download should start: either a matching package file is already in place,
	 * or DownloadManager still holds the recorded download. It needs downloadManager from
	 * initDownload, and it may remove the recorded download or open the system downloads screen.
	 */
	protected boolean isDownloaded(VersionContent content) {
		Log.i("update", "isDownloaded compare:" + content.version + "   to  --> " + downloadVersion);
		boolean result = false;
		// An existing file counts only when its archive has this app's package name and a
		// versionName equal to the server version.
		if ((new File(downloadDir, apkName)).exists()) {
			File file = new File(downloadDir, apkName);
			String path = file.getAbsolutePath();
			PackageManager pm = context.getPackageManager();
			int ret = compareArchiveVersion(pm, path, content.version);
			if (ret == 0) {
				return true;
			}
		}
		// The query runs only when the server version is not above the recorded one. With no
		// recorded version, downloadVersion is "" and any numeric version compares above it, so
		// the query is skipped.
		if (compareVersionNames(content.version, downloadVersion) <= 0) {
			DownloadManager.Query baseQuery = new DownloadManager.Query().setFilterById(downloadId);
			Cursor cursor = downloadManager.query(baseQuery);
			if (cursor != null && cursor.getCount() > 0) {
				int statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
				if (statusIndex >= 0) {
					cursor.moveToFirst();
					int status = cursor.getInt(statusIndex);
					Log.i("update", "isDownloaded:" + status);
					switch (status) {
					case DownloadManager.STATUS_SUCCESSFUL:
						// In the new-version branch both outcomes remove the download: ret < 0
						// breaks after removing, and any other ret falls through into the FAILED
						// case.
						if (content.hasNewVersion == false) {
							removeDownload();
							return true;
						} else {
							PackageManager pm = context.getPackageManager();
							int ret = compareArchiveVersion(pm, new File(downloadDir, apkName).getAbsolutePath(),
									content.version);
							if (ret < 0) {
								removeDownload();
								break;
							}
						}
					case DownloadManager.STATUS_FAILED:
						removeDownload();
						break;
					// Pending, running or paused downloads open the system downloads screen and
					// count as downloaded, so no second download starts.
					default:
						Intent i = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
						context.startActivity(i);
						return true;
					}
				}
			} else {
				Log.i("update", "isDownloaded:" + (cursor == null ? 0 : cursor.getCount()));
			}

		}
		return result;
	}

	/**
	 * Returns String.compareTo of the archive's versionName against version. It returns -1 when
	 * the archive can't be parsed, belongs to another package or has no versionName, so those
	 * cases look like an older file.
	 */
	private int compareArchiveVersion(PackageManager pm, String path, String version) {
		int ret = -1;
		PackageInfo pkgInfo = pm.getPackageArchiveInfo(path, PackageManager.GET_META_DATA);
		if (pkgInfo != null) {
			String pkgName = pkgInfo.packageName;
			String versionName = pkgInfo.versionName;

			if (pkgName.equals(context.getPackageName()) && versionName != null) {
				ret = (versionName.compareTo(version));
			}
		}
		return ret;
	}

	/**
	 * clear() empties the whole preferences file, so besides id and version it also drops keys
	 * such as newversion and version_update_time. The downloadId field keeps its value in memory.
	 */
	private void removeDownload() {
		Log.i("update", "removeDowLoad before:" + prefs.getLong("id", -1));
		if (downloadId != -1) {
			try {
				downloadManager.remove(downloadId);
			} catch (Exception ex) {

			}
			SharedPreferences.Editor editor = prefs.edit();
			editor.clear();
			editor.commit();
			Log.i("update", "removeDowLoad result:" + prefs.getLong("id", -1));
		}
	}

	/**
	 * Needs downloadManager from initDownload. Any previous download is removed before the request
	 * is queued, and the new id and version go into both fields and preferences so a later
	 * initDownload can restore them.
	 */
	public void downloadPackage(VersionContent content) {
		String url = content.downloadUrl;
		boolean checked = ensureDownloadDir();
		String downloadPath = downloadDir;
		// DownloadManager takes a directory relative to external storage, so the storage root is
		// stripped: root "/sdcard" and dir "/sdcard/X" give "/X".
		if (downloadDir.contains(Environment.getExternalStorageDirectory().getAbsolutePath())) {
			downloadPath = downloadDir.substring(Environment.getExternalStorageDirectory().getAbsolutePath().length());
		}
		Log.i("update", "isDownFileExist:" + checked + "getDownloadPath:" + downloadPath);
		if (checked) {

			// Silent mode 2 records the download time and hides the notification.
			if (updateMode == 2) {
				UpgradePrefs.saveLongPref(context, "timeweek", System.currentTimeMillis());
			}

			DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
			request.setDestinationInExternalPublicDir(downloadPath, this.apkName);
			request.setTitle(context.getString(R.string.app_name));
			if (updateMode != 2)
				request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
			else
				request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
			request.setMimeType("application/vnd.android.package-archive");
			removeDownload();
			Log.i("update", "file exist:" + new File(downloadDir, apkName).exists());
			downloadId = downloadManager.enqueue(request);
			downloadVersion = content.version;
			SharedPreferences.Editor editor = prefs.edit();
			editor.putLong("id", downloadId);
			editor.putString("version", content.version);
			editor.commit();

			Log.i("update", "downloadPackage:" + downloadId + " version:" + content.version);
		} else {
			Toast.makeText(context,
					context.getString(R.string.dialog_error_title) + "," + context.getString(R.string.no_left_space),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Must be paired with unregisterReceiver, through release(), on the same context.
	 */
	public void registerReceiver() {
		downloadReceiver = new DownloadCompleteReceiver();
		context.registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

	}

	public void unregisterReceiver() {
		if (downloadReceiver != null) {
			context.unregisterReceiver(downloadReceiver);
		}
	}

	/**
	 * Returns false only when the directory is absent and can't be created, which downloadPackage
	 * reports as no space left.
	 */
	public boolean ensureDownloadDir() {
		File file = new File(downloadDir);
		if (file.exists() && file.isDirectory())
			return true;
		else
			return file.mkdirs();
	}

	public void saveStringPref(String name, String value) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(name, value);
		editor.commit();
	}

	public void saveLongPref(String name, long value) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(name, value);
		editor.commit();
	}

	/**
	 * Starts the installer only when the file passes isSignedLikeCurrentPackage; otherwise it only
	 * logs.
	 */
	public void installApk(String APKPath, String APKName) {
		File apkFile = new File(APKPath, APKName);
		if (!isSignedLikeCurrentPackage(apkFile)) {
			Log.e("update", "installApk: package or signature mismatch for " + apkFile.getAbsolutePath());
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		Uri uri = Uri.fromFile(apkFile);
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * Requires the archive to carry this app's package name and a non-empty signature array that
	 * equals, element by element and in order, the installed package's signatures. Any exception
	 * counts as a mismatch.
	 */
	private boolean isSignedLikeCurrentPackage(File apkFile) {
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo archiveInfo = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(),
					PackageManager.GET_SIGNATURES);
			if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0
					|| !context.getPackageName().equals(archiveInfo.packageName)) {
				return false;
			}
			PackageInfo installedInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			return installedInfo.signatures != null && Arrays.equals(archiveInfo.signatures, installedInfo.signatures);
		} catch (Exception ex) {
			Log.e("update", "signature check:" + ex.getMessage());
			return false;
		}
	}

	/**
	 * Restores the last download id and version, so isDownloaded can query a download started in
	 * an earlier session.
	 */
	public void initDownload() {
		downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		registerReceiver();
		downloadId = prefs.getLong("id", -1);
		downloadVersion = prefs.getString("version", "");
	}

	public void release() {
		unregisterReceiver();
	}

	public int getUpdateMode() {
		return this.updateMode;
	}

	public String getDialogTitle(VersionContent content) {
		return context.getString(R.string.dialog_update_title);
	}

	/**
	 * Uses the server text when present, otherwise the dialog_update_msg template filled with the
	 * version.
	 */
	public String getDialogMessage(VersionContent content) {
		if (content == null || content.content == null) {
			return context.getString(R.string.dialog_update_msg, content.version);
		}
		return content.content;
	}

	/**
	 * Download prompt: ok downloads at once on Wi-Fi, or asks again through showWarningDialog when
	 * not on Wi-Fi; cancel in mode 1 stores the time under timeweek_qidong.
	 */
	private void showInstallDialog(final VersionContent content) {
		// The cast means these dialogs require an Activity context.
		final UpdateDialog dialog = new UpdateDialog((Activity) context);
		dialog.setTitle(getDialogTitle(content));
		dialog.setContent(getDialogMessage(content));
		dialog.setButtonTexts(context.getResources().getString(R.string.update_install), null);
		dialog.setClickListener(new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog1, int which1) {
				if (which1 == DialogInterface.BUTTON_POSITIVE) {
					if (isWifiConnected(context)) {
						downloadPackage(content);
						UpgradePrefs.saveLongPref(context, "timeweek", System.currentTimeMillis());
					} else {
						showWarningDialog(content);
					}
				} else {
					if (updateMode == 1) {
						UpgradePrefs.saveLongPref(context, "timeweek_qidong", System.currentTimeMillis());
					}
				}
			}
		});
		dialog.show();

	}

	private void showUpdateDialog(final VersionContent content) {
		final UpdateDialog dialog = new UpdateDialog((Activity) context);
		dialog.setTitle(getDialogTitle(content));
		dialog.setContent(getDialogMessage(content));
		dialog.setButtonTexts(context.getResources().getString(R.string.update_install_up), null);
		dialog.setClickListener(new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog1, int which1) {
				if (which1 == DialogInterface.BUTTON_POSITIVE) {
					UpgradePrefs.saveLongPref(context, "timeweek", System.currentTimeMillis());
					installApk(getDownloadDir(), getApkName());
				}
			}
		});
		dialog.show();

	}

	private void showWarningDialog(VersionContent temp) {
		final UpdateDialog dialog = new UpdateDialog((Activity) context);
		dialog.setTitle(context.getResources().getString(R.string.Warning));
		dialog.setContent(context.getResources().getString(R.string.stell_downdown));
		final VersionContent content = temp;

		dialog.setClickListener(new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog1, int which1) {
				if (which1 == DialogInterface.BUTTON_POSITIVE) {
					downloadPackage(content);
					
				} else if (which1 == DialogInterface.BUTTON_NEGATIVE) {
					dialog.dismiss();
				}

			}
		});
		dialog.show();
	}

	public static boolean isWifiConnected(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		return connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
	}

	/**
	 * Runs requestVersion off the main thread and handleResult on it; the protected hooks let
	 * subclasses replace fetching or handling.
	 */
	class UpdateCheckTask extends AsyncTask<String, Integer, VersionContent> {

		protected VersionContent doInBackground(String... params) {
			return fetchVersion(params);
		}

		protected void onProgressUpdate(Integer... progress) {
			updateProgress(progress);
		}

		protected void onCancelled(VersionContent result) {
			handleCancelled(result);
		}

		protected void onPostExecute(VersionContent content) {
			handleResult(content);
		}

		protected VersionContent fetchVersion(String... params) {
			return requestVersion();
		}

		/**
		 * Routing, in order: silent callers only get onVersionChecked. A new version that is
		 * already downloaded shows the install dialog in mode 3 unless download_ing is set. A new
		 * version not yet downloaded is fetched silently on Wi-Fi in mode 2 or prompted for in
		 * mode 3. No new version gives a result toast in mode 3.
		 */
		protected void handleResult(VersionContent content) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			if (content != null) {
				if (content.successCode == 1) {
					saveLongPref("version_update_time", System.currentTimeMillis());
				}
				if (content.hasNewVersion) {
					// This is read before newversion is saved, so the broadcast goes out only when
					// the stored version was not already above the installed one.
					boolean newVersion = hasNewVersion(context);
					saveStringPref("newversion", content.version);
					if (newVersion == false) {
						Intent checkIntent = new Intent("com.renralia.haolauncher.checkversion.complete");
						context.sendBroadcast(checkIntent);
					}
				}
				// A caller with no listener, outside mode 2 and without an Activity context is
				// handled as silent too, which keeps the Activity-only dialogs from opening.
				if ((updateMode != 2 && updateListener == null && !(context instanceof Activity))
						|| (updateListener != null && updateListener.isSilent())) {
					if (updateListener != null) {
						updateListener.onVersionChecked(content);
					}
				} else if (content.hasNewVersion && isDownloaded(content) && updateMode != 1) {
					UpgradePrefs.saveLongPref(context, "time24", System.currentTimeMillis());
					if (updateMode == 3) {
						if (!UpgradePrefs.getBoolPref(context, "download_ing")) {
							showUpdateDialog(content);
						}
					} else if (shouldPromptAgain()) { // 一天之后
					}
				} else if (content.hasNewVersion && !isDownloaded(content)) {
					if (updateMode == 2) {// wifi静默方式下载
						if (isWifiConnected(context)) {
							UpgradePrefs.saveBoolPref(context, "download_ing", true);
							downloadPackage(content);
						}
					} else if (updateMode == 1) {
						if (!isWifiConnected(context)) {
						}
					} else if (updateMode == 3) {// 提示用户下载，无论wifi
													// 还是3g
						showInstallDialog(content);
					}
				} else if (!content.hasNewVersion) {
					if (updateMode == 3) {
						if (content.successCode == 1)
							Toast.makeText(context, R.string.already_update_to_date, Toast.LENGTH_SHORT).show();
						else
							Toast.makeText(context, R.string.check_version_fail, Toast.LENGTH_SHORT).show();
					}
				}
			}
		}

		protected void updateProgress(Integer... progress) {
			super.onProgressUpdate(progress);
		}

		protected void handleCancelled(VersionContent result) {
			super.onCancelled(result);
		}
	}

	/**
	 * True once more than 24 hours (86400000 ms) have passed since the time24 preference.
	 */
	private boolean shouldPromptAgain() {
		long nowTime = System.currentTimeMillis();
		long pre = UpgradePrefs.getLongPref(context, "time24");
		return (nowTime - pre > 86400000L);
	}

	/**
	 * Reacts only to the download recorded in downloadId. success reports whether the mode is not
	 * 2, not the download's own status.
	 */
	class DownloadCompleteReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
				long downId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
				Log.i("update", "intent:" + intent.toString() + " downId:" + downId);
				if (downId == downloadId) {
					if (updateListener != null)
						updateListener.onDownloadStatus(
								getUpdateMode() != 2,
								"null");

				}
			}
		}
	}

	/**
	 * Reads newversion from the "about" file and compares it with the installed versionName using
	 * String.compareTo, so the order is lexical, character by character; any exception gives
	 * false.
	 */
	public static boolean hasNewVersion(Context context) {
		try {
			SharedPreferences _prefs = context.getSharedPreferences("about", context.MODE_PRIVATE);
			String new_version = _prefs.getString("newversion", "0");
			Log.i("item", "new_version:" + new_version);
			String currentVersion = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).versionName;
			if (new_version.compareTo(currentVersion) > 0) {
				return true;
			} else {

				return false;
			}
		} catch (Exception e) {
			Log.e("update", "just new version:" + e.getCause());
			return false;
		}

	}
}
