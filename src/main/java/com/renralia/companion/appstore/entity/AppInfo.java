/*
 * Holds one store app's data as a mutable bean. String fields default to "" and numbers to 0,
 * except appName and version, which start null. DownloadEntry.fromDatabase and toDatabase copy ten
 * of these fields to and from a LocalApp row. merge fills this object's blank or zero fields from
 * a second AppInfo and is the only shown way for version, rating, localPath and rank to change.
 */
package com.renralia.companion.appstore.entity;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Description: 应用软件实体
 */
public class AppInfo {

	private String appName;
	private String version;
	private float rating;
	private long size;
	private String summary = "";
	private String author = "";
	private String packageName = "";
	private String url = "";
	private List<String> screenshots = new ArrayList<String>();
	private String description = "";
	private String downloadUrl = "";
	private String iconUrl = "";
	private String category = "";
	private String signature = "";
	private String publishTime = "";
	private int downloadCount = 0;
	private String filePath = "";
	private long downloadedBytes = 0L;
	private int commentCount = 0;
	private int rank = 0;
	private String md5 = "";
	private int status = 0;
	private String apkPath = "";
	private String localPath = "";
	private int progress = 0;
	
	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public float getRating() {
		return rating;
	}

	public String getVersion() {
		return version;
	}
	
	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public long getDownloadedBytes() {
		return downloadedBytes;
	}

	public void setDownloadedBytes(long downloadedBytes) {
		this.downloadedBytes = downloadedBytes;
	}

	public int getRank() {
		return rank;
	}
	
	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}
	
	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
	
	public String getApkPath() {
		return apkPath;
	}

	public void setApkPath(String apkPath) {
		this.apkPath = apkPath;
	}

	/**
	 * The text of what changed in this version; no store answer fills it yet.
	 */
	public String getChangelog() {
		// Returns the description field, which no method of this class assigns, so within this
		// class it keeps its "" default.
		return description;
	}

	public String getLocalPath() {
        return localPath;
    }

    /**
     * 通过与另一个AppInfo提供的非空属性进行合并原AppInfo
     * @param info
     */
    public void merge(AppInfo info) {
        // TextUtils.isEmpty treats both null and "" as empty, so a fresh object, whose version is
        // null, takes info's version. info must be non-null once any branch runs, because each
        // branch calls its getters.
        if (TextUtils.isEmpty(this.version)) {
            this.version = info.getVersion();
        }
        
        // For the numeric fields, zero is the only value treated as unset. A rating of 0 with info
        // at 4.5 becomes 4.5, while a rating of 3.0 is kept.
        if (this.rating == 0) {
            this.rating = info.getRating();
        }
        
        if (TextUtils.isEmpty(this.category)) {
            this.category = info.getCategory();
        }
        
        if (TextUtils.isEmpty(this.localPath)) {
            this.localPath = info.getLocalPath();
        }
        
        if (this.rank == 0) {
            this.rank = info.getRank();
        }
        
        // Bytes already recorded here are kept. Fields that merge does not list, such as url or
        // status, are never touched.
        if (this.downloadedBytes == 0) {
        	this.downloadedBytes = info.getDownloadedBytes();
        }
    }
}
