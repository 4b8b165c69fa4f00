/*
 * Uploads log-type files that LazyUploadListener writes into a private temp folder, and only while
 * Wi-Fi is connected. upload checks Wi-Fi, lists the matching files and fetches a remote JSON
 * config. That config can exclude file names, block the current user or require a minimum app
 * version. Each file older than a minute is then sent through LogManager and deleted on HTTP 200,
 * with Wi-Fi rechecked before every file. The folder from getFolder is the state shared with
 * LazyUploadListener, and each outcome is returned as a tagged message string for the caller to
 * log.
 */
package com.renralia.companion.logreport.lazyuploader;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.renralia.companion.CompanionApplication;
import com.renralia.companion.account.util.AccountStore;
import com.renralia.watch.support.LogManager;
import com.renralia.wear.util.FileCleaner;
import com.renralia.wear.util.FileNameUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileLazyUploader {
	private static final String logTag = "FileLazyUploader";

	/**
	 * Entries are compared with whatever FileNameUtil.getExtension returns, so they must match its
	 * format exactly.
	 */
	private static final List<String> extensions;

	private static final FileLazyUploader instance;
	
	static {
		instance = new FileLazyUploader();

		extensions = Arrays.asList(new String[] { ".zip", ".log", ".txt", ".dat" });
	}

	/**
	 * Used by listFiles, so only files whose reported extension is in extensions become upload
	 * candidates. A null file is rejected.
	 */
	private static final FileFilter extensionFilter = new FileFilter() {
		@Override
		public boolean accept(File file) {
			if (file == null) return false;
			
			String ext = FileNameUtil.getExtension(file.getAbsolutePath());
			return FileLazyUploader.extensions.contains(ext);
		}
    };
	
    private Map<String, Boolean> pendingUploads;

	public FileLazyUploader() {
    	pendingUploads = new ConcurrentHashMap<String, Boolean>();
	}
	
	public static FileLazyUploader getInstance() {
		return instance;
	}
	
	/**
	 * Returns uploader_temp under the app's internal files directory, creating it if needed. It
	 * returns null when the application instance is not available or any exception occurs, and
	 * both callers treat null as a reason to stop.
	 */
	protected static File getFolder() {
		File dir = null;
		try {
			Context context = CompanionApplication.getInstance();
			if (context == null) {
				Log.e(logTag, "Can't get context! Return null for getFolder()");
			} else {
				File folder = new File(context.getFilesDir(), "/uploader_temp/");
				if (!folder.exists()) {
					folder.mkdirs();
				}
				dir = folder;
			}
		} catch (Exception e) {
			Log.e(logTag, "Failed to get folder, cause: " + e.getMessage());
		}
		return dir;
	}
	
	private String logAborted(String msg) {
		msg = "[Upload Aborted] " + msg;
		Log.w(logTag, msg);
		return msg;
	}
	
	private String logAbortedException(Exception e) {
		return logAborted(e != null ? e.getMessage() : "N/A");
	}
	
	private String logSucceed(String msg) {
		msg = "[Upload Succeed] " + msg;
		Log.i(logTag, msg);
		return msg;
	}
	
	/**
	 * Returns a "[Upload Aborted]" or "[Upload Succeed]" message instead of throwing for expected
	 * failures. The source argument is passed unchanged to LogManager.uploadFile for each file.
	 */
	public String upload(Context context, String source) {
		if (isWifiConnected(context) == false) {
			return logAborted("Not on wifi! Skip uploading this time");
		}

		File dir = getFolder();
		if (dir == null) {
			return logAborted("Failed to get folder dir, abort uploading task");
		}

		// One reference time is used both for the per-file age check and for the elapsed time in
		// the final message.
		long cmnTime = System.currentTimeMillis();
    	
    	File[] files = dir.listFiles(extensionFilter);

    	if (files == null) {
    		return logAborted("Error to get null when list files under folder: " + dir);
    	}
    	
    	// Counted before config filtering, so the processed count in the result can be larger than
    	// the number of files actually tried.
    	List<File> fileList = Arrays.asList(files);
    	int nFilesBefore = fileList.size();
    	
    	// Only a TestException stops the upload. Any other exception is logged and ignored, and if
    	// fetchConfig itself throws one, filterFiles is skipped and the unfiltered list is
    	// uploaded.
    	try {
    		UploaderConfig config = new UploaderConfig(context);
    		config.fetchConfig();
    		fileList = config.filterFiles(fileList);
    		config.checkUserBlocked();
    		config.checkVersion();
    	} catch (UploaderConfig.TestException e) {
			return logAbortedException(e);
    	} catch (Exception e) {
    		// A config or network failure here does not block uploading; it only means no
    		// filtering or blocking is applied.
    		Log.e(logTag, "Error in upload enabling test, but will be ignored: " + e);
    	}
    	
    	List<File> uploadedFiles = new ArrayList<File>();

    	for (File file : fileList) {
    		// Checked before every file, so losing Wi-Fi mid-run stops at the next file and
    		// reports the files already uploaded.
    		if (isWifiConnected(context) == false) {
    			return logAborted("Aborted due to WIFI disconnected, already updated: " + uploadedFiles);
    		}

			// Skips files modified within the last minute, for example 30,000 ms before cmnTime
			// gives 30000 < 60000 and is logged as 30 sec. Such files may still be being written
			// and are picked up on a later run.
			long sec = cmnTime - file.lastModified();
    		if (sec < 60 * 1000) {
    			Log.d(logTag, String.format("Skip newly modified (%d sec ago) file: %s", sec/1000, file.getAbsolutePath()));
    			continue;
    		}

    		String remoteFileName = LogManager.getInstance().buildFileName(file.getName(), false, true);

    		HttpResponse response = LogManager.getInstance().uploadFile(file, source, remoteFileName);

    		// Only status 200 counts as success. A null response or any other status leaves the
    		// file in the folder for the next run.
    		boolean uploadSucceed = response != null && response.getStatusLine().getStatusCode() == 200;
    		Log.i(logTag, String.format("Upload file %s (remote file name: %s) successful?: %s", file.getAbsolutePath(), remoteFileName, uploadSucceed));

    		if (uploadSucceed) {
    			// mark file uploaded and delete it!
    			uploadedFiles.add(file);
    			if (file.delete()) {
					Log.i(logTag, "Temp file deleted: " + file.getAbsolutePath());
				}
    		}
    	}
    	
    	// Hands the folder and a ten-day span, 10 × 24 × 60 × 60 × 1000 = 864,000,000 ms, to
    	// FileCleaner after every completed pass, including one that uploaded nothing.
    	FileCleaner.cleanOldFiles(dir, 10 * 24 * 60 * 60 * 1000L, null);
    	
    	return logSucceed(String.format("FileLazyUploader finished, #processed files = %s, #uploaded files = %s, time (ms) = %d",
    		nFilesBefore, uploadedFiles.toString(), (System.currentTimeMillis() - cmnTime)));
	}

    private boolean isWifiConnected(Context context) {
    	ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo wifiInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
    	return wifiInfo.isConnected();
    }

    /**
     * Holds upload rules built from one config fetch. When a key is absent or the fetch fails, the
     * defaults apply: version 0 and null lists, which disable every check.
     */
    private static class UploaderConfig {
		private Context context;
    	private List<String> blockedUserIds;
    	private int minVersion = 0;
    	private Date lastFetchTime;
    	private List<Pattern> filePatterns;
    	private List<String> excludedFiles;
    	private JSONObject config;
    	
    	/**
    	 * Thrown only by checkVersion and checkUserBlocked, and upload treats it as the one reason
    	 * to abort.
    	 */
    	public static class TestException extends Exception {
    		public TestException(String msg) {
    			super("[UnableToUpload]" + msg);
    		}
    	}
		
    	public UploaderConfig(Context context) {
    		this.context = context;
    	}
    	
		/**
		 * Reads config.file_uploader from the JSON response and applies it via parseConfig. On
		 * IOException or JSONException it resets to defaults, which also undoes any fields set
		 * before parseConfig failed.
		 */
		public synchronized void fetchConfig() {
			HttpClient client = new DefaultHttpClient();
			try {
				HttpGet get = new HttpGet("http://heartbeat.example/api/config/watch/fitwear");
				HttpResponse response = client.execute(get);
				config = new JSONObject(EntityUtils.toString(response.getEntity()))
					.getJSONObject("config").getJSONObject("file_uploader");
				Log.v(logTag, "file_uploader config: " + config);
				parseConfig(config);
				lastFetchTime = new Date();
			} catch(IOException | JSONException e) {
				Log.e(logTag, "Failed to fetch config json, cause: " + e.getMessage());
				reset();
			}
		}
		
    	/**
    	 * Compares against minVersion from the config; for example, versionCode 41 with
    	 * by_min_version 42 aborts the upload. If the package cannot be found, the exception is
    	 * swallowed and the check passes.
    	 */
    	public void checkVersion() throws TestException {
    		PackageInfo pInfo = null;
			try {
				pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
				int currVersion = pInfo.versionCode;
				if (currVersion < minVersion) {
					throw new TestException(String.format(
						"Current version (%d) is less than min version (%d)", currVersion, minVersion));
				}
			} catch (PackageManager.NameNotFoundException e) {
				// This should not happen!
			}
		}
		
		/**
		 * A null blocked list means nobody is blocked.
		 */
		public void checkUserBlocked() throws TestException {
			String userId = AccountStore.getInstance(context).getUserId();
			if (blockedUserIds != null && blockedUserIds.contains(userId)) {
				throw new TestException("User id is blocked: " + userId);
			}
		}
		
		/**
		 * The patterns are exclusions: a file is dropped when any pattern finds a match anywhere
		 * in its name, since find is used rather than a full match. With no patterns, the same
		 * list is returned unchanged.
		 */
		public List<File> filterFiles(List<File> files) {
			if (filePatterns == null || filePatterns.isEmpty() || files == null) {
				return files;
			}
			
			List<File> allowedFiles = new ArrayList<File>();
			for (File f : files) {
				boolean allowed = true;
				for (Pattern p : filePatterns) {
	    			if (p.matcher(f.getName()).find()) {
	    				allowed = false;
	    				Log.i(logTag, String.format("Upload file filtered out: %s (by regex: %s)", f.getName(), p.pattern()));
	    				break;
	    			}
				}
				if (allowed) {
					allowedFiles.add(f);
				}
			}
			return allowedFiles;
		}
		
		private void reset() {
			minVersion = 0;
			filePatterns = null;
			blockedUserIds = null;
			excludedFiles = null;
		}
		
		/**
		 * Only keys present in the JSON overwrite a field, and a JSONException from a malformed
		 * value propagates to fetchConfig's reset.
		 */
		private void parseConfig(JSONObject config) throws JSONException {
			if (config == null) return;
			
			if (config.has("by_min_version")) {
				minVersion = config.getInt("by_min_version");
			}
			
			if (config.has("by_user_id")) {
				JSONArray arr = config.getJSONArray("by_user_id");
				blockedUserIds = new ArrayList<String>();
				for (int i=0; i<arr.length(); i++) {
					blockedUserIds.add(arr.getString(i));
				}
			}

			if (config.has("by_file_name_regex")) {
				JSONArray arr = config.getJSONArray("by_file_name_regex");
				filePatterns = new ArrayList<Pattern>();
				for (int i=0; i<arr.length(); i++) {
					// An entry that is not a string or does not compile is skipped by itself, so
					// the remaining patterns still apply.
					try {
						String regex = arr.getString(i);
						Pattern p = Pattern.compile(regex);
						filePatterns.add(p);
					} catch (Exception e) {
						// Ignored
					}
				}
			}
		}
    }
}
