/*
 * Writes crash text to timestamped files under hll/dropbox on external storage and drives the
 * periodic cleanup of that directory. saveCrash checks the directory, records the crash time in
 * the shared DeviceInfo, and writes the device lines followed by the crash text. The filter from
 * setListener and the timer from scheduleCleanup both live on the single CrashFileHandler.
 */
package com.renralia.log.crash;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Title: CrashLogger <br>
 * Description: 程序异常写入文件 <br>
 */
// 添加设备信息, 当前时间, 格式化 Exception log 并添加到 hll/dropbox/ 中
public class CrashLogger {
	private static final String storageRoot = Environment.getExternalStorageDirectory().getPath();
	private static final String hllDir = storageRoot + File.separator + "hll";
	private static final String dropboxDir = hllDir + File.separator + "dropbox";

	private CrashFileHandler fileHandler;
	private DeviceInfo deviceInfo;

	private static DateFormat dateFormat = new SimpleDateFormat(
			"yyyy-MM-dd-HH-mm-ss", Locale.ENGLISH);

	public CrashLogger(Context context) {
		fileHandler = CrashFileHandler.getInstance();
		deviceInfo = new DeviceInfo(context);
	}

	// 添加设备信息,当前时间, 并格式化message , 保存到文件
	public void saveCrash(String content) {
		long timeStamp = System.currentTimeMillis();

		// A status of 0 means the directory is usable; on any error code the crash is silently not
		// written.
		if (FileUtils.ensureDirectory(dropboxDir) == 0) {
			// 抓取时间
			DateFormat sdf = SimpleDateFormat
					.getDateTimeInstance(); // 默认时间格式
			Date date = new Date(timeStamp);
			// The same key is reused on every crash, and a LinkedHashMap keeps a key's first
			// position, so the header holds a single time line showing the latest crash.
			deviceInfo.addInfo("Dt&Tm", sdf.format(date));

			// 写入文件
			String filePath = dropboxDir + File.separator + "crash_" + formatTime(timeStamp) + ".log";
			writeFile(filePath, content);
		}
	}

	// 设置处理策略, 即过滤条件
	public void setListener(CrashFileFilter filter) {
		fileHandler.setListener(filter);
	}

	// 异常文件过滤接口
	public interface CrashFileFilter {
		public boolean shouldDelete(File file);
	}

	// 定时清理 dropbox 目录
	public void scheduleCleanup() {
		fileHandler.scheduleClean(dropboxDir);
	}

	// 将设备信息和内容一起写入文件
	private int writeFile(String path, String message) {
		StringBuffer sb = new StringBuffer(deviceInfo.toString()).append(
				message);
		return FileUtils.writeText(path, sb.toString());
	}

	// 返回指定格式的时间
	private static String formatTime(long timeStamp) {
		return dateFormat.format(new Date(timeStamp));
	}

}
