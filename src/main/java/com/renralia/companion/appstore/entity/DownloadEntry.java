/*
 * Public-field record for one app entry, which can wrap an AppInfo, describe an installed package,
 * or carry download progress and state. The static helpers convert between AppInfo and a LocalApp
 * database row and build where a downloaded APK is saved. fromDatabase and toDatabase pair the
 * same ten fields in opposite directions, and other AppInfo fields are not stored.
 */
package com.renralia.companion.appstore.entity;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Environment;

import com.renralia.companion.appstore.module.download.DownloadState;
import com.renralia.companion.appstore.module.label.AppLabelLoader;
import com.renralia.companion.base.database.LocalApp;

import java.io.File;
import java.net.URLEncoder;
import java.util.HashMap;

/**
 * Description: 下载实体
 */
public class DownloadEntry {
	/**
	 * Starts at Integer.MIN_VALUE rather than 0, so an unassigned state differs from a state of 0.
	 */
	public int state = Integer.MIN_VALUE;
    public boolean selected;
    /**
     * Stays 0 for entries from the no-arg and AppInfo constructors; the PackageInfo constructor
     * sets 1.
     */
    public int flag = 0;
    public Object tag;
    /**
     * position, errorCode and retryCount all start at -1 rather than 0.
     */
    public int position = -1;
    public Bitmap icon;
    public String appName;
    public String packageName;
    public String versionName;
    public int versionCode;
    public String versionText;
    public int downloadPercent;
    public CharSequence label;
    public long size;
    public int errorCode = -1;
    public LocalApp database;
    public int retryCount = -1;
    public DownloadState downloadState;
    public ListType listType;
    public float progressRatio = 0.0f;
    public String title;
    public boolean installed = false;
    public AppInfo info;
    /**
     * The APK of this app kept on the phone, once there is one.
     */
    public String localPath;

    public DownloadEntry() {
    }

    public DownloadEntry(AppInfo info){
        this.info = info;
    }


    /**
     * Fills the entry from an installed package. This entry and the shared labelMap are handed to
     * labelCache.loadLabel, version data is copied from the PackageInfo, and info stays null.
     */
    public DownloadEntry(PackageManager pm, PackageInfo info, AppLabelLoader labelCache, HashMap<Object, CharSequence> labelMap) {
        packageName = info.packageName;
        labelCache.loadLabel(this, info, labelMap);
        versionName = info.versionName;
        versionCode = info.versionCode;
        flag = 1;
        // installed is true only for a positive meta-data integer. A missing key or meta-data reads as 0.
        installed = info.applicationInfo.metaData != null
                && info.applicationInfo.metaData.getInt("com.renralia.fitwear.app")>0;
    }

    /**
     * The returned AppInfo has only the ten paired fields set; appName, version, rating and the
     * rest keep their defaults.
     */
    public static AppInfo fromDatabase(LocalApp ia) {
    	AppInfo ai = new AppInfo();

    	ai.setDownloadUrl(ia.getCompany());
        ai.setUrl(ia.getDescription());
        ai.setSignature(ia.getDeveloperName());
        ai.setDownloadedBytes(ia.getFileSize());
        ai.setMd5(ia.getLogoUrl());

        ai.setApkPath(ia.getName());
        ai.setStatus(ia.getOnlineId());
        ai.setSummary(ia.getPackageName());
        ai.setFilePath(ia.getVersion());
        ai.setIconUrl(ia.getApkUrl());

        return ai;
    }

    public static LocalApp toDatabase(AppInfo downloadEntry){
        LocalApp downloadedApp = new LocalApp();
        downloadedApp.setCompany(downloadEntry.getDownloadUrl());
        downloadedApp.setDescription(downloadEntry.getUrl());
        downloadedApp.setDeveloperName(downloadEntry.getSignature());
        downloadedApp.setFileSize(downloadEntry.getDownloadedBytes());
        downloadedApp.setLogoUrl(downloadEntry.getMd5());

        downloadedApp.setName(downloadEntry.getApkPath());
        downloadedApp.setOnlineId(downloadEntry.getStatus());
        downloadedApp.setPackageName(downloadEntry.getSummary());
        downloadedApp.setVersion(downloadEntry.getFilePath());
        downloadedApp.setApkUrl(downloadEntry.getIconUrl());

        return downloadedApp;
    }

    public static String buildApkPath(String appName,String signature){
        StringBuilder builder = new StringBuilder();
        // The name is URL-encoded with the platform default charset, and the signature is appended
        // as is. "My App" with "abc1" gives "My+App_abc1.apk" under the public companion/download
        // directory. Only the path is built, and nothing is created.
        builder.append(URLEncoder.encode(appName)).append("_").append(signature).append(".apk");
        File path = Environment.getExternalStoragePublicDirectory("companion/download");
        String appPath = new File(path, builder.toString()).getAbsolutePath();
        return appPath;
    }

}
