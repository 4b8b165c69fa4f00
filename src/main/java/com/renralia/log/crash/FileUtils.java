/*
 * Small file helpers that report failure through negative status codes instead of exceptions, with
 * 0 meaning success.
 */
package com.renralia.log.crash;

import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Title: FileUtils <br>
 * Description: 封装基本文件操作 <br>
 */
class FileUtils {
	// 确保存在目录, 外部储存不可用或创建失败时返回错误码
	public static int ensureDirectory(String dirPath) {
		int status = 0;

		// Returns -2333 when external storage is neither emulated nor mounted.
		if (!Environment.isExternalStorageEmulated()
				&& !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return -2333;
		}

		File dir = new File(dirPath);
		// The final isDirectory check counts a directory created elsewhere between the calls as
		// success; a path that exists as a plain file also returns 0.
		if (!dir.exists() && !dir.mkdirs() && !dir.isDirectory()) { // 添加目录失败
			status = -2334;
		}

		return status;
	}

	// 将数据写入路径指定的文件
	public static int writeText(String path, String text) {
		int status = 0;

		try {
			FileOutputStream fos = new FileOutputStream(path);
			// getBytes encodes with the platform default charset.
			fos.write(text.getBytes());
			fos.flush();
			fos.close();

		} catch (FileNotFoundException e) {
			status = -2335;
		} catch (IOException e) {
			status = -2336;
		} catch (Exception e) {
			status = -2337;
		}

		return status;
	}

	// 不作检验. 直接列出文件和目录
	public static File[] listFiles(String dirPath) {
		// Returns null when the path is not a directory or cannot be read, which CrashFileHandler
		// checks before looping.
		return new File(dirPath).listFiles();
	}

}
