/*
 * Runs the phone side of a watch firmware update. checkUpdate turns the watch's JSON parameters
 * into a version query, UpdateCheckTask fetches it off the main thread, and processUpdateResult
 * and handleCheckResult then tell the watch either that a newer package exists or that it is
 * current. startDownload fetches the package with the system DownloadManager and reuses an earlier
 * finished file when the URL and MD5 match. It polls the status once a second through
 * updateHandler and reports progress, pause, failure or success to the watch. A verified zip
 * reaches the watch as a data asset through installFile. All state lives in one shared instance,
 * and init must run first because the other calls use context, downloadManager and preferences.
 */
package com.renralia.companion.ota;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.renralia.android.common.api.PendingResult;
import com.renralia.android.common.api.Result;
import com.renralia.android.common.api.ResultCallback;
import com.renralia.android.wearable.Asset;
import com.renralia.android.wearable.DataApi;
import com.renralia.android.wearable.PutDataRequest;
import com.renralia.android.wearable.Wearable;
import com.renralia.companion.R;
import com.renralia.companion.WatchApiClient;
import com.renralia.companion.common.DebugLog;
import com.renralia.companion.more.MoreActivity;
import com.renralia.companion.upgrade.UpdateManager;
import com.renralia.companion.message.MessageSender;
import com.renralia.watch.WatchMessenger;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import java.io.File;
import java.io.FileNotFoundException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields set by one step are read by later ones. md5, downloadUrl and mateVersion come from the
 * server answer in processUpdateResult, and startDownload and DownloadCompleteReceiver read them
 * afterwards. A download therefore relies on a check having succeeded earlier in the same process.
 */
public class OtaUpdateManager {
    /**
     * Path for the JSON download reports (running, pause, failed, success) sent to the watch.
     */
    public static final String OTA_DOWNLOAD_REP_MESSAGE = "/ota/ota_download_rep";
    /**
     * handleCheckResult uses this path instead of WEAR_FIRMWARE when state is 2 or 7.
     */
    public static final String WEAR_FIRMWARE_RESULT = "/ota/ota_update_rep_result";
    /**
     * Set as the MIME type on every DownloadManager request this class enqueues.
     */
    private static final String DOWNLOAD_FILE_MIME_TYPE = "application/com.renralia.companion.ota.download.file";
    /**
     * This preferences file holds PREF_URL, the last enqueued URL, plus a long keyed by that URL
     * string that holds its download id. reportDownloadFailed clears the whole file.
     */
    private static final String PREF_NAME = "otaupdatemanager_sh";
    private static final String PREF_URL = "otaupdatemanager_url";
    /**
     * Carries plain user-facing text, such as "already up to date" or a network error, to the
     * watch.
     */
    public static final String STATUS_REP = "/companion/status_rep";
    public static final String STATUS_REQ = "/companion/status_req";
    private static final String TAG = "OtaUpdateManager";
    /**
     * Carries the server answer to the watch when the server version compares newer than the
     * watch's current version.
     */
    public static final String WEAR_CHECK_REP = "/companion/check_update_rep";
    public static final String WEAR_FIRMWARE = "/ota/ota_update_rep";
    private static OtaUpdateManager instance;
    private String appName;
    private Context context;
    private String description;
    /**
     * Id of the tracked DownloadManager job. 0 means none. The completion receiver only handles
     * broadcasts carrying this id.
     */
    private long downloadId;
    /**
     * Registered for each fresh download and unregistered by itself once its completion broadcast
     * has been handled.
     */
    private DownloadCompleteReceiver downloadReceiver;
    private DownloadManager downloadManager;
    private String downloadUrl;
    /**
     * Expected package hash from the server answer. It is compared with the MD5 computed over the
     * downloaded file before anything is sent to the watch.
     */
    private String md5;
    private String mRequestChannel;
    /**
     * Newest version named by the server. It is compared with version and also used in the
     * download file name.
     */
    private String mateVersion;
    private UPDATE_TYPE start_update_type = UPDATE_TYPE.PHONE;
    /**
     * Bound to the main looper, so hideLoading can post to it from any thread.
     */
    private MoreActivity.DismissHandler progressHandler = new MoreActivity.DismissHandler(Looper.getMainLooper());
    private SharedPreferences preferences;
    /**
     * Download state code. queryDownloadStatus sets 3 pending, 2 running, 6 paused and 5 failed,
     * the receiver sets 4 after completion, and 0 is set on reset or after the watch transfer.
     */
    private int state = 0;
    /**
     * Watch parameters after any substitution in checkUpdate, sent back inside the answer as
     * watch_para_json.
     */
    private String watchParams;

    private String umengChannel;
    /**
     * Watch's current version taken from the latest parameters. getCurrentVersion returns it, and
     * it also forms the first half of the download file name.
     */
    private String version;
    private String versionUrl;
    /**
     * Only appears in a log line; nothing in this class assigns it.
     */
    private int versionNumber;
    /**
     * One-shot flag. handleCheckResult uses it once and then resets it to false.
     */
    private boolean forceUpdate = false;

     /**
      * Runs on the main looper so its toasts and the status polling happen on the UI thread. Every
      * message is ignored until init has set context.
      */
     Handler updateHandler = new Handler(Looper.getMainLooper()) {


        @Override
        public void handleMessage(Message msg) {
            if (context != null) {
                switch (msg.what) {
                    case Contants.MSG_UPDATE_UPDATE://检查更新版本
                        String result = (String) msg.obj;
                        handleCheckResult(result);
                        break;
                    case Contants.MSG_UPDATE_DOWNLOAD_ERROR://更新新版本失败
                        // These toasts only appear when DebugLog.enabled is set.
                        if (DebugLog.enabled) Toast.makeText(context, "下载新版本失败", Toast.LENGTH_SHORT).show();
                        break;
                    case Contants.MSG_UPDATE_ERROR://更新新版本失败
                        String error = (String) msg.obj;
                        if (DebugLog.enabled)
                            Toast.makeText(context, "下载失败：" + error, Toast.LENGTH_SHORT).show();
                        break;
                    case Contants.MSG_INSTALL_ERROR://安装新版本失败
                        if (DebugLog.enabled) Toast.makeText(context, "安装新版本失败", Toast.LENGTH_SHORT).show();
                        break;
                    // Posted with a delay by queryDownloadStatus itself, which forms the polling
                    // loop.
                    case Contants.MSG_QUERY_DOWNLOAD_STATUS:
                        queryDownloadStatus();
                        break;
                }
            }

        }
    };

    /**
     * Private so that instances only come from getInstance.
     */
    private OtaUpdateManager() {

    }

    /**
     * what-codes handled by updateHandler.
     */
    static class Contants {
        public static final int MSG_INSTALL_ERROR = 13;
        public static final int MSG_QUERY_DOWNLOAD_STATUS = 14;
        public static final int MSG_UPDATE_DOWNLOAD_ERROR = 12;
        public static final int MSG_UPDATE_ERROR = 11;
        public static final int MSG_UPDATE_UPDATE = 10;
    }

    /**
     * PHONE means the check result is judged on the phone. WEAR means the result is forwarded to
     * the watch as is.
     */
    public enum UPDATE_TYPE {
        PHONE,
        WEAR
    }

    /**
     * Creates the instance on first use. Every caller then shares its fields.
     */
    public static OtaUpdateManager getInstance() {
        if (instance == null) {
            instance = new OtaUpdateManager();
        }
        return instance;
    }

    /**
     * Only the first non-null context is kept. Later calls never replace it, so that context is
     * used for toasts, receivers and starting activities afterwards. Each service handle is
     * fetched once.
     */
    public void init(Context context) {
        if (this.context == null) {
            this.context = context;
        }

        if (downloadManager == null) {
            downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        }

        if (preferences == null) {
            preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        }

    }

    private void setDownloadState(int state2) {
        this.state = state2;
    }

    /**
     * Read once by the next handleCheckResult that finds the watch up to date.
     */
    public void setForceUpdate(boolean forceUpdate2) {
        this.forceUpdate = forceUpdate2;
    }

    public void requestStatus() {
        WatchMessenger.getInstance().sendMessage(STATUS_REQ);
    }

    /**
     * Turns off the automatic popup so the listener decides the outcome. After one answer the
     * listener restores the popup and unregisters itself, so later update checks get the default
     * behaviour.
     */
    public void checkUmengUpdate() {
        UmengUpdateAgent.setUpdateAutoPopup(false);
        UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
            public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo) {
                hideLoading();
                switch (updateStatus) {
                    // Case 0 opens the update dialog, and the other handled codes show the
                    // up-to-date, Wi-Fi-only or timeout message. Any other code only hides the
                    // loading indicator.
                    case 0:
                        UmengUpdateAgent.showUpdateDialog(context, updateInfo);
                        break;
                    case 1:
                        Toast.makeText(context, R.string.already_update_to_date, Toast.LENGTH_SHORT).show();
                        break;
                    case 2:
                        Toast.makeText(context, R.string.only_download_under_wify, Toast.LENGTH_SHORT).show();
                        break;
                    case 3:
                        Toast.makeText(context, R.string.timeout, Toast.LENGTH_SHORT).show();
                        break;
                }
                UmengUpdateAgent.setUpdateAutoPopup(true);
                UmengUpdateAgent.setUpdateListener(null);
            }
        });
        // Starts the check. The result arrives later through the listener registered above.
        UmengUpdateAgent.forceUpdate(context);
    }

    /**
     * params is a JSON string from the watch with channel, customer and version keys. For example,
     * {"channel":"A","customer":"B","version":"1.0"} produces a query URL ending in
     * channel=A&version=1.0.
     */
    public void checkUpdate(String params, UPDATE_TYPE updateType) {
        String partnerChannel;
        String partnerCustomer;
        String partnerVersion;
        String channel = null;
        try {

            JSONObject jsonObject = new JSONObject(params);
            // getString throws JSONException when "channel" is missing, which skips the
            // substitution below and leaves params unchanged.
            mRequestChannel = jsonObject.getString("channel");
            if (jsonObject.has("channel"))
                partnerChannel = jsonObject.getString("channel");
            else
                partnerChannel = null;

            if (jsonObject.has("customer"))
                partnerCustomer = jsonObject.getString("customer");
            else
                partnerCustomer = null;

            if (jsonObject.has("version"))
                partnerVersion = jsonObject.getString("version");
            else
                partnerVersion = null;
            Log.i(TAG, "checkUpdateWithVersion partnerChannel = "+partnerChannel+"---partnerCustomer = "+partnerCustomer+"---partnerVersion = "+partnerVersion);

            // Known channel/customer pairs that report no version are replaced by fixed values
            if (partnerChannel!=null && partnerChannel.equals("1245101165007441") && partnerCustomer!=null && partnerCustomer.equals("jiawei") && partnerVersion == null){
                // Rewrites params itself, so the second parse below, watchParams and the query URL
                // all use the substituted values.
                jsonObject.put("channel","8148105165007457");
                jsonObject.put("customer","jiajin_helvei");
                jsonObject.put("version","1.2");
                params = jsonObject.toString();
                Log.i(TAG, "checkUpdateWithVersion version = "+params);
            }else if (partnerChannel!=null && partnerChannel.equals("1251102165007454") && partnerCustomer!=null && partnerCustomer.equals("lg110") && partnerVersion == null){
                jsonObject.put("channel","1251101165007453");
                jsonObject.put("customer","lg150");
                jsonObject.put("version","1.1");
                params = jsonObject.toString();
                Log.i(TAG, "checkUpdateWithVersion version = "+params);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.watchParams = params;
        ApplicationInfo applicationInfo = null;
        try {
            applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Falls back to "main" when the package's own ApplicationInfo cannot be read. Otherwise
        // the value comes from the manifest meta-data.
        if (applicationInfo == null) {
            umengChannel = "main";
        } else {
            umengChannel = applicationInfo.metaData.getString("UMENG_CHANNEL");
        }
        // For a WEAR check the state goes back to 0, so the result is forwarded on WEAR_FIRMWARE
        // unless a download changes the state in the meantime.
        if (updateType == UPDATE_TYPE.WEAR) {
            setDownloadState(0);
        }
        start_update_type = updateType;
        // Fixed name. The conditions below test it only for logging.
        appName = "Fitwear-ROM";
        try {
            // Reads channel and version again, from the possibly rewritten params. If this fails,
            // channel stays null and version keeps the value from an earlier check.
            JSONObject j = new JSONObject(params);
            channel = j.getString("channel");
            if (j.has("customer")) {
                j.getString("customer");
            }
            version = j.getString("version");
        } catch (JSONException e2) {
            e2.printStackTrace();
        }
        if (appName.equals("Fitwear-ROM")) {
        }
        // Only logs the problem. The request is still sent, with "null" in the URL for any missing
        // value.
        if (appName == null || channel == null || version == null) {
            Log.i(TAG, "checkUpdateWithVersion error mApp = " + appName + "---channel = " + channel + "---mVersion = " + version);
        }
        String sCode="20160421";

        Log.i(TAG, "checkUpdateWithVersion sCode = "+sCode+"---channel = "+channel+"---version = "+version);

        // Values are concatenated into the query without URL encoding.
        versionUrl = "http://soft.vendor.example/softapi/dwlUp/version.htm?sCode="+sCode+"&channel="+channel+"&version="+version;
        Log.i(TAG,"mUrl:"+versionUrl);
        // Asynchronous. The answer comes back on the main thread through
        // UpdateCheckTask.onPostExecute.
        requestVersionInfo();
    }

    /**
     * The single-element array becomes params[0] in requestInBackground.
     */
    private void requestVersionInfo() {
        new UpdateCheckTask().execute(new String[]{versionUrl});
    }

    /**
     * Runs on the main thread. A null or empty result does nothing here, because requestForCheck
     * has already reported that case.
     */
    private void processUpdateResult(final String result) {

        if (!TextUtils.isEmpty(result)) {


            try {
                JSONObject resultObj = new JSONObject(result);
                hideLoading();
                // A result of 0 means no newer package exists. Both the user and the watch are
                // told the watch is up to date.
                if (resultObj.getInt("result") == 0) {
                    Toast.makeText(context, R.string.watch_already_update_to_date, Toast.LENGTH_SHORT).show();
                    String msg = context.getString(R.string.watch_already_update_to_date);
                    if (msg != null && !msg.equals("")) {
                        WatchMessenger.getInstance().sendMessage(STATUS_REP, msg);
                    }
                } else {
                    // Any other result must carry version, md5 and url. A missing key throws and
                    // goes to the catch branch. The three fields are kept for the later download.
                    mateVersion = resultObj.getString("version");
                    md5 = resultObj.getString("md5");
                    downloadUrl = resultObj.getString("url");
                    // Puts the watch's own request parameters into the answer before it is
                    // forwarded.
                    resultObj.put("watch_para_json",watchParams);

                    Log.i(TAG,"processUpdateResult version = "+mateVersion+"---md5 = "+md5+"---url = "+downloadUrl);
                    // Routed through updateHandler so that handleCheckResult runs as a main-thread
                    // message with the enriched JSON.
                    Message updateMsg = updateHandler.obtainMessage(Contants.MSG_UPDATE_UPDATE);
                    updateMsg.obj = resultObj.toString();
                    Log.i(TAG,"processUpdateResult updateMsg.obj = "+updateMsg.obj);
                    updateMsg.sendToTarget();
                }
            } catch (JSONException e3) {
                Log.i(TAG,"processUpdateResult e = "+e3.toString());
                MessageSender.sendError(context, e3,"json:" + result);
                Log.d(TAG, e3.getMessage(), e3);
                Message updateErrMsg = new Message();
                updateErrMsg.what = Contants.MSG_UPDATE_ERROR;
                updateErrMsg.obj = e3.toString();
                updateHandler.sendMessage(updateErrMsg);
                String msg2 = context.getString(R.string.watch_already_update_to_date);
                if (msg2 != null && !msg2.equals("")) {
                    WatchMessenger.getInstance().sendMessage(STATUS_REP, msg2);
                }
            }
        }
    }

    /**
     * The PHONE branch checks in order: no download URL, then no known current version, then
     * whether the server version is newer. The WEAR branch forwards the answer, choosing the path
     * from state.
     */
    private void handleCheckResult(String result) {
        Log.i(TAG,"number:"+versionNumber+",getCurrentVersionNumber():"+getCurrentVersion()+"---version = "+mateVersion);
        if (result != null) {
            if (start_update_type == UPDATE_TYPE.PHONE) {
                // downloadUrl is the field from the last answer that had a non-zero result, not
                // from this message.
                if (TextUtils.isEmpty(downloadUrl)) {
                    hideLoading();
                    Toast.makeText(context, R.string.ota_been_latest_version, Toast.LENGTH_SHORT).show();
                } else if (getCurrentVersion() == null) {
                    Toast.makeText(context, R.string.no_bluetooth, Toast.LENGTH_LONG).show();
                    hideLoading();
                } else if (UpdateManager.compareVersionNames(mateVersion, getCurrentVersion()) > 0) {
                    // Any active network passes this test. The download request itself is
                    // restricted to Wi-Fi.
                    NetworkInfo networkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                    if (networkInfo != null) {
                        Toast.makeText(context, R.string.ota_find_rom_update, Toast.LENGTH_LONG).show();
                        WatchMessenger.getInstance().sendMessage(WEAR_CHECK_REP, result);
                    } else {
                        Toast.makeText(context, R.string.ota_wifi_tips, Toast.LENGTH_LONG).show();
                        String msg = context.getString(R.string.ota_wifi_tips);
                        if (msg != null && !msg.equals("")) {
                            WatchMessenger.getInstance().sendMessage(STATUS_REP, msg);
                        }
                    }
                    hideLoading();
                } else {
                    if (DebugLog.enabled) Toast.makeText(context, "手表rom已经是最新版本", Toast.LENGTH_LONG).show();
                    String msg2 = context.getString(R.string.watch_already_update_to_date);
                    if (msg2 != null && !msg2.equals("")) {
                        WatchMessenger.getInstance().sendMessage(STATUS_REP, msg2);
                    }
                    // Runs the same listener pattern as checkUmengUpdate for the phone app, then
                    // clears the flag so only this one check is forced.
                    if (this.forceUpdate) {
                        UmengUpdateAgent.setUpdateAutoPopup(false);
                        UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
                            public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo) {
                                hideLoading();
                                switch (updateStatus) {
                                    case 0:
                                        UmengUpdateAgent.showUpdateDialog(context, updateInfo);
                                        break;
                                    case 1:
                                        Toast.makeText(context, R.string.ota_been_latest_version, Toast.LENGTH_SHORT).show();
                                        break;
                                    case 2:
                                        Toast.makeText(context, R.string.only_download_under_wify, Toast.LENGTH_SHORT).show();
                                        break;
                                    case 3:
                                        Toast.makeText(context, R.string.timeout, Toast.LENGTH_SHORT).show();
                                        break;
                                }
                                UmengUpdateAgent.setUpdateAutoPopup(true);
                                UmengUpdateAgent.setUpdateListener(null);
                            }
                        });
                        UmengUpdateAgent.forceUpdate(context);
                        this.forceUpdate = false;
                    } else if (start_update_type == UPDATE_TYPE.PHONE) {
                        hideLoading();
                        UmengUpdateAgent.update(context);
                    }
                }
            } else if (start_update_type == UPDATE_TYPE.WEAR) {
                // States 2 and 7 select the result path. Every other state uses the plain firmware
                // path.
                if (state == 2 || state == 7) {
                    WatchMessenger.getInstance().sendMessage(WEAR_FIRMWARE_RESULT, result);
                } else {
                    WatchMessenger.getInstance().sendMessage(WEAR_FIRMWARE, result);
                }
                if (DebugLog.enabled) Log.d(TAG, WEAR_FIRMWARE_RESULT + " ,mSate :" + state);
            }
        } else if (DebugLog.enabled) {
            Toast.makeText(context, "获取服务器升级信息失败", Toast.LENGTH_LONG).show();
        }
    }

    private void hideLoading() {
        if (progressHandler != null) {
            // message 3 dismisses the loading indicator
            progressHandler.obtainMessage(3).sendToTarget();
        }
    }


    /**
     * If the URL matches the stored one and DownloadManager reports that job as successful with
     * its file present, the file is reused. A matching MD5 sends the file to the watch; a mismatch
     * deletes it and posts MSG_INSTALL_ERROR. In every other case a fresh download is enqueued.
     */
    public void startDownload(String url) {
        // When the directory cannot be created, nothing is downloaded and nothing is reported.
        boolean downLoadPathExist = checkDownloadPath();
        Log.i("janedoe", "downLoadPathExist:" + downLoadPathExist);
        if (!TextUtils.isEmpty(url) && downLoadPathExist) {
            String downloadUrl2 = preferences.getString(PREF_URL, "");
            if (!TextUtils.isEmpty(downloadUrl2) && url.equals(downloadUrl2)) {
                // The id is stored under the URL itself. 0 is returned when it is absent.
                downloadId = preferences.getLong(url, 0);
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(downloadId);
                Cursor myDownload = downloadManager.query(query);
                Log.i("janedoe", "myDownload != null:" + (myDownload != null));
                if (myDownload != null) {
                    int status = 0;
                    String tempfileName = null;
                    // An empty cursor leaves status at 0, so the method falls through to a fresh
                    // download.
                    if (myDownload.moveToFirst()) {
                        status = myDownload.getInt(myDownload.getColumnIndex("status"));
                        tempfileName = myDownload.getString(myDownload.getColumnIndex("local_filename"));
                    }
                    myDownload.close();
                    // 8 is DownloadManager.STATUS_SUCCESSFUL.
                    if (status == 8) {
                        Log.i("janedoe", "DownloadManager.STATUS_SUCCESSFUL tempfileName = " + tempfileName);
                        if (!TextUtils.isEmpty(tempfileName)) {
                            File packagefile = new File(tempfileName);


                            if (packagefile.exists()) {
                                if (DebugLog.enabled) {
                                    Toast.makeText(context, "使用本地rom更新包", Toast.LENGTH_LONG).show();
                                    Log.d(TAG, "使用本地rom更新包");
                                }
                                String curr_md5 = null;
                                try {
                                    curr_md5 = FileMd5.md5Hex(tempfileName);
                                } catch (Exception e) {
                                    Log.i(TAG, "download curr_md5 e = " + e.toString());
                                }
                                Log.d(TAG, "download curr_md5 = " + curr_md5 + "---OtaUpdateManager.this.md5 = " + this.md5);
                                // A null hash from a read failure counts as a mismatch.
                                if (curr_md5 == null || !curr_md5.equals(this.md5)) {
                                    packagefile.delete();
                                    installFile((File) null);
                                    return;
                                }
                                Log.i("janedoe", "installApk:" + packagefile.getAbsolutePath());
                                // Success is reported before the transfer starts, so the watch
                                // sees success first.
                                reportDownloadSuccess();
                                installFile(packagefile);
                                return;
                            }
                        }
                    }
                }
            }
            // Registered before the enqueue, so the completion broadcast for the new id cannot
            // arrive unheard.
            downloadReceiver = new DownloadCompleteReceiver();
            context.registerReceiver(downloadReceiver, new IntentFilter("android.intent.action.DOWNLOAD_COMPLETE"));
            if (DebugLog.enabled) {
                Toast.makeText(context, "下载rom更新包", Toast.LENGTH_SHORT).show();
            }
            int currState = context.getPackageManager().getApplicationEnabledSetting("com.android.providers.downloads");
            // 2, 3 and 4 are PackageManager's disabled states for the download provider. The user
            // is told, the watch gets a failure report, and the provider's settings page is
            // opened.
            if (currState == 2 || currState == 3 || currState == 4) {
                Toast.makeText(context, R.string.ota_need_enable_downloadmanager, Toast.LENGTH_LONG).show();
                reportDownloadFailed("系统权限未开启");
                openDownloadSettings();
                return;
            }
            try {
                // For example, version "1.2" and mateVersion "1.3" give "1.2_1.3.zip". The .zip
                // suffix is what sends the file down installFile's watch path.
                String fileName = this.version + "_" + mateVersion + ".zip";
                Uri uri = Uri.parse(url);
                DownloadManager.Request request = new DownloadManager.Request(uri);
                // The same public directory that checkDownloadPath creates.
                request.setDestinationInExternalPublicDir("companion/download", fileName);
                request.setTitle(fileName);
                request.setDescription(this.description);
                // 1 keeps the notification visible and notifies on completion. 2 limits the
                // download to Wi-Fi.
                request.setNotificationVisibility(1);
                request.setAllowedNetworkTypes(2);
                request.setMimeType(DOWNLOAD_FILE_MIME_TYPE);
                request.setVisibleInDownloadsUi(true);
                request.addRequestHeader("Accept-Encoding", "gzip");
                downloadId = downloadManager.enqueue(request);
                // Storing the URL and id lets a later startDownload with the same URL find and
                // reuse the finished file.
                SharedPreferences.Editor edit = preferences.edit();
                edit.putString(PREF_URL, url);
                edit.putLong(url, downloadId);
                edit.apply();
                // The first poll happens now; queryDownloadStatus reschedules itself while the job
                // is active.
                queryDownloadStatus();
            } catch (Exception e22) {
                Toast.makeText(context, R.string.ota_need_enable_downloadmanager, Toast.LENGTH_LONG).show();
                reportDownloadFailed("系统权限未开启");
                openDownloadSettings();
            }
        }
    }

    /**
     * Opens the download provider's app details page. If that screen cannot be resolved, it falls
     * back to the app list. The new-task flag is set because context need not be an activity.
     */
    private void openDownloadSettings() {
        try {
            Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
            intent.setFlags(268435456);
            intent.setData(Uri.parse("package:" + "com.android.providers.downloads"));
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent("android.settings.MANAGE_APPLICATIONS_SETTINGS"));
        }
    }

    /**
     * Returns 16 (failed) when the cursor is null or empty. Only pending, running and paused jobs
     * trigger another poll.
     */
    private int queryDownloadStatus() {
        int status = 16;
        Log.i("janedoe", "checkDownloadStatus");
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor myDownload = downloadManager.query(query);
        Log.i("janedoe", "checkDownloadStatus---1");

        if (myDownload != null) {
            if (myDownload.moveToFirst()) {
                status = myDownload.getInt(myDownload.getColumnIndex("status"));
                int reason = myDownload.getInt(myDownload.getColumnIndex("reason"));
                long fileSize = myDownload.getLong(myDownload.getColumnIndex("total_size"));
                long bytesDL = myDownload.getLong(myDownload.getColumnIndex("bytes_so_far"));
                // Maps DownloadManager statuses onto state: pending becomes 3, running 2, paused 6
                // and failed 5. Success only sends a report and leaves state unchanged.
                switch (status) {
                    case 1:
                        Log.i("janedoe", "DownloadManager.STATUS_PENDING---1");
                        setDownloadState(3);
                        if (DebugLog.enabled) {
                            Toast.makeText(context, "PENDING", Toast.LENGTH_LONG).show();
                        }
                        break;
                    case 2:
                        Log.i("janedoe", "DownloadManager.STATUS_RUNNING---1");
                        setDownloadState(2);
                        reportDownloadProgress(bytesDL, fileSize);
                        break;
                    case 4:
                        Log.i("janedoe", "DownloadManager.STATUS_PAUSED---1");
                        String pausedReason = "";
                        // Reason codes 1 to 4 are DownloadManager's PAUSED_* reasons. The text is
                        // only shown in debug output, and the watch receives a plain pause flag.
                        switch (reason) {
                            case 1:
                                pausedReason = "PAUSED_WAITING_TO_RETRY";
                                break;
                            case 2:
                                pausedReason = "PAUSED_WAITING_FOR_NETWORK";
                                break;
                            case 3:
                                pausedReason = "PAUSED_QUEUED_FOR_WIFI";
                                break;
                            case 4:
                                pausedReason = "PAUSED_UNKNOWN";
                                break;
                        }
                        Log.i("janedoe", "pausedReason;" + pausedReason);
                        setDownloadState(6);
                        reportDownloadPaused(pausedReason);
                        break;
                    case 8:
                        Log.i("janedoe", "DownloadManager.STATUS_SUCCESSFUL---1");
                        Log.d(TAG, "change to state STATE_DOWNLOADED");
                        reportDownloadSuccess();
                        break;
                    case 16:
                        Log.i("janedoe", "DownloadManager.STATUS_FAILED---1");
                        String failedReason = "";
                        // Reasons 1000 to 1009 are DownloadManager's ERROR_* codes. Any other
                        // reason, such as a raw HTTP status, leaves the text empty.
                        switch (reason) {
                            case 1000:
                                failedReason = "ERROR_UNKNOWN";
                                break;
                            case 1001:
                                failedReason = "ERROR_FILE_ERROR";
                                break;
                            case 1002:
                                failedReason = "ERROR_UNHANDLED_HTTP_CODE";
                                break;
                            case 1004:
                                failedReason = "ERROR_HTTP_DATA_ERROR";
                                break;
                            case 1005:
                                failedReason = "ERROR_TOO_MANY_REDIRECTS";
                                break;
                            case 1006:
                                failedReason = "ERROR_INSUFFICIENT_SPACE";
                                break;
                            case 1007:
                                failedReason = "ERROR_DEVICE_NOT_FOUND";
                                break;
                            case 1008:
                                failedReason = "ERROR_CANNOT_RESUME";
                                break;
                            case 1009:
                                failedReason = "ERROR_FILE_ALREADY_EXISTS";
                                break;
                        }
                        Log.i("janedoe", "failedReason;" + failedReason);
                        setDownloadState(5);
                        reportDownloadFailed(failedReason);
                        break;
                    default:
                        break;
                }
            }

            myDownload.close();
            // Clearing queued polls first guarantees at most one pending poll at a time.
            updateHandler.removeMessages(Contants.MSG_QUERY_DOWNLOAD_STATUS);
            // keep polling while the download is running, pending or paused
            if (status == 2 || status == 1 || status == 4) {
                Message msg = updateHandler.obtainMessage();
                msg.what = Contants.MSG_QUERY_DOWNLOAD_STATUS;
                Log.i("janedoe", "sendMessageDelayed---1");
                updateHandler.sendMessageDelayed(msg, 1000);
            }
        }
        return status;
    }

    /**
     * Multiplies before dividing in long arithmetic. For example, 2,500,000 bytes of 10,000,000
     * gives 250,000,000 / 10,000,000 = 25. Nothing is sent while the total size is unknown, such
     * as -1, or no bytes have arrived.
     */
    private void reportDownloadProgress(long bytesDL, long fileSize) {
        if (DebugLog.enabled) {
            Toast.makeText(context, "RUNNING", Toast.LENGTH_LONG).show();
        }
        if (bytesDL > 0 && fileSize > 0) {
            int progress = (int) ((100 * bytesDL) / fileSize);
            JSONObject data = new JSONObject();
            try {
                data.put("type", "running");
                data.put("isFinished", false);
                data.put("progress", progress);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            WatchMessenger.getInstance().sendMessage(OTA_DOWNLOAD_REP_MESSAGE, data.toString());
        }
    }

    private void reportDownloadPaused(String pausedReason) {
        if (DebugLog.enabled) {
            Toast.makeText(context, "PAUSED: " + pausedReason, Toast.LENGTH_LONG).show();
        }
        JSONObject data = new JSONObject();
        try {
            data.put("type", "pause");
            data.put("downloadPause", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        WatchMessenger.getInstance().sendMessage(OTA_DOWNLOAD_REP_MESSAGE, data.toString());
    }

    /**
     * When a job is tracked, it is removed from DownloadManager, the id goes back to 0, and all
     * stored URL and id pairs are cleared, so the next startDownload cannot reuse the failed job.
     * The failure JSON is always sent.
     */
    private void reportDownloadFailed(String failedReason) {
        if (DebugLog.enabled) {
            Toast.makeText(context, "FAILED: " + failedReason, Toast.LENGTH_LONG).show();
        }
        if (downloadId != 0) {
            try {
                downloadManager.remove(downloadId);
            } catch (Exception ex) {
                if (DebugLog.enabled) Log.e(TAG, ex.getMessage(), ex);
            }
            downloadId = 0;
            preferences.edit().clear().apply();
        }
        JSONObject data = new JSONObject();
        try {
            data.put("type", "failed");
            data.put("downloadFailed", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        WatchMessenger.getInstance().sendMessage(OTA_DOWNLOAD_REP_MESSAGE, data.toString());
    }

    /**
     * Can be sent twice for one download, once from a polling pass that sees success and once from
     * the completion receiver.
     */
    private void reportDownloadSuccess() {
        if (DebugLog.enabled) {
            Toast.makeText(context, "SUCCESSFUL", Toast.LENGTH_LONG).show();
        }
        JSONObject data = new JSONObject();
        try {
            data.put("type", "success");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        WatchMessenger.getInstance().sendMessage(OTA_DOWNLOAD_REP_MESSAGE, data.toString());
    }

    private String getCurrentVersion() {
        return version;
    }

    /**
     * A null file posts MSG_INSTALL_ERROR. An .apk opens the system package installer, a .zip is
     * sent to the watch as a data asset, and any other file is ignored.
     */
    protected void installFile(File packagefile) {
        if (packagefile != null) {
            if (packagefile.toString().endsWith(".apk")) {
                if (context != null) {
                    Intent intent = new Intent("android.intent.action.VIEW");
                    intent.addFlags(268435456);
                    intent.putExtra("android.intent.extra.NOT_UNKNOWN_SOURCE", true);
                    intent.setDataAndType(Uri.fromFile(packagefile), "application/vnd.android.package-archive");
                    context.startActivity(intent);
                }
            } else if (packagefile.toString().endsWith(".zip")) {
                PutDataRequest request = PutDataRequest.create("/otapackage");
                try {
                    Log.i("janedoe", "installApk");
                    // 268435456 is ParcelFileDescriptor.MODE_READ_ONLY. If the file is missing,
                    // the exception is swallowed and the data item is sent without the asset.
                    request.putAsset("ota_update", Asset.createFromFd(ParcelFileDescriptor.open(packagefile, 268435456)));
                } catch (FileNotFoundException e) {
                }
                // The callback sets state back to 0 whatever the result status is.
                PendingResult<DataApi.DataResult> result = Wearable.dataApi.putDataItem(WatchApiClient.getClient(), request);
                Log.i(TAG, "installApk: 开始同步--------");
                result.setResultCallback(new ResultCallback() {
                    public void handleResult(DataApi.DataResult result) {
                        Log.i("janedoe", "instal11111lApk");
                        setDownloadState(0);
                    }

                    @Override
                    public void onResult(Result r) {
                        // The raw callback type delivers a Result, which is cast to
                        // DataApi.DataResult here.
                        handleResult((DataApi.DataResult) r);
                    }
                });
            }
        } else {
            Message msg1 = new Message();
            msg1.what = Contants.MSG_INSTALL_ERROR;
            updateHandler.sendMessage(msg1);
        }
    }

    /**
     * Returns true when the directory already exists or was created. The isDirectory check also
     * covers a directory that appears between the two tests. Any exception is reported and gives
     * false.
     */
    private boolean checkDownloadPath() {
        boolean result = false;
        try {
            File downloadPath = Environment.getExternalStoragePublicDirectory("companion/download");
            if (downloadPath.exists() && downloadPath.isDirectory()) {
                result = true;
            } else {
                result = downloadPath.mkdirs() || downloadPath.isDirectory();
            }
        } catch (Exception e) {
            MessageSender.sendError(context, e,"cann't checkOrCreateDownloadPath");
            Log.d(TAG, e.getMessage(), e);
            if (DebugLog.enabled) Log.e(TAG, "checkDownloadPath exception", e);
        }
        return result;
    }

    /**
     * Called from doInBackground, so it runs off the main thread. Network error markers are still
     * returned to the caller after the watch gets the error text and the loading indicator is
     * hidden.
     */
    private String requestForCheck(String url) {

        Log.d(TAG, "requestForCheck url = "+url);
        String result = null;
        if (!TextUtils.isEmpty(url)) {
            result = HttpManager.fetch(url);
            Log.i(TAG, "requestForCheck result = "+result);
            if (result == null || HttpManager.connectError.equals(result) || HttpManager.exceptionError.equals(result)) {
                String msg = context.getString(R.string.net_error);
                if (msg != null && !msg.equals("")) {
                    WatchMessenger.getInstance().sendMessage(STATUS_REP, msg);
                }
                hideLoading();
            }
        }
        return result;
    }

    /**
     * Handles only the completion broadcast whose id matches downloadId and ignores other apps'
     * downloads.
     */
    class DownloadCompleteReceiver extends BroadcastReceiver {
        DownloadCompleteReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (DebugLog.enabled) Log.d(TAG, intent.toString());
            if (intent.getAction().equals("android.intent.action.DOWNLOAD_COMPLETE")) {
                long mId = intent.getLongExtra("extra_download_id", -1);
                if (downloadId == mId) {
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(mId);
                    Cursor cursor = downloadManager.query(query);
                    String tempfileName;
                    if (cursor.moveToFirst()) {
                        tempfileName = cursor.getString(cursor.getColumnIndex("local_filename"));
                    } else {
                        tempfileName = null;
                    }
                    cursor.close();
                    // The verification and cleanup only run while this class still holds a
                    // receiver. downloadId is reset either way.
                    if (downloadReceiver != null) {
                        String curr_md5 = null;
                        if (!TextUtils.isEmpty(tempfileName)) {
                            // A hashing failure sends a failure report and then also takes the
                            // mismatch branch below, so the file is deleted and MSG_INSTALL_ERROR
                            // is posted.
                            try {
                                curr_md5 = FileMd5.md5Hex(tempfileName);
                            } catch (Exception e) {
                                reportDownloadFailed(e.getMessage());
                                Log.e(TAG, e.getMessage(), e);
                            }
                            Log.d(TAG, "DownloadCompleteReceiver curr_md5 = " + curr_md5 + "---OtaUpdateManager.this.md5 = " + md5+"---tempfileName = " + tempfileName);
                            if (curr_md5 != null && curr_md5.equals(md5)) {
                                reportDownloadSuccess();
                                installFile(new File(tempfileName));
                            } else {
                                new File(tempfileName).delete();
                                installFile((File) null);
                            }
                        } else {
                            reportDownloadFailed("文件不存在");
                        }
                        // Uses the context handed to onReceive, which shadows the field of the
                        // same name.
                        context.unregisterReceiver(downloadReceiver);
                        downloadReceiver = null;
                        // Stops the polling loop, because the completion broadcast replaces it.
                        updateHandler.removeMessages(Contants.MSG_QUERY_DOWNLOAD_STATUS);
                        setDownloadState(4);
                    }
                    // Resetting the id makes later broadcasts for this job be ignored and stops
                    // reportDownloadFailed from removing it.
                    downloadId = 0;
                    Log.d(TAG, "change to state STATE_DOWNLOADED");
                }
            }
        }
    }

    /**
     * Raw AsyncTask: doInBackground performs the network request, and onPostExecute passes the
     * text to processUpdateResult on the main thread.
     */
    class UpdateCheckTask extends AsyncTask {
        UpdateCheckTask() {

        }

        @Override
        protected Object doInBackground(Object[] params) {
            return requestInBackground((String[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            onResultReady((String) o);
        }

        protected String requestInBackground(String... params) {
            return requestForCheck(params[0]);
        }

        protected void onResultReady(String result) {
            if (DebugLog.enabled) {
                Log.d(TAG, "result:" + result);
            }
            processUpdateResult(result);
            super.onPostExecute(result);
        }
    }
}
