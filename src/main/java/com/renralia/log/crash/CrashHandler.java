/*
 * Installs one process-wide handler for uncaught exceptions the first time getInstance is called.
 * On a crash it hands the full stack trace text to the optional listener, logs the throwable, and
 * ends the process. The one exception is an AbstractMethodError whose message mentions
 * NetworkAgent, where it returns and the process keeps running.
 */
package com.renralia.log.crash;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Title: CrashHandler <br>
 * Description: 程序异常统一处理 <br>
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private static CrashHandler instance = null;
	private CrashListener listener = null;

	// 给出实例, 并设置默认处理类
	public static CrashHandler getInstance() {
		if (instance == null) {
			instance = new CrashHandler();

			Thread.setDefaultUncaughtExceptionHandler(instance);
		}

		return instance;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		if (listener != null) {
			// The listener runs before the log call and System.exit, so any work it defers to
			// another thread may never run.
			listener.onCrash(stackTraceToString(ex));
		}
		Log.e("WearHomeCrash", "Exception of wearhome",ex);
		if (ex instanceof AbstractMethodError) {
			// 与 NetworkAgent 相关的 AbstractMethodError 不退出进程
			if (ex.getMessage().contains("NetworkAgent")) {
				return;
			}
		}
		System.exit(0);
	}

	// 将 Throwable转换为可读内容
	private static String stackTraceToString(Throwable tr) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		tr.printStackTrace(pw);
		pw.close();
		return sw.toString();
	}

	// 设置回调类
	public void setListener(CrashListener strategy) {
		if (listener != strategy) {
			listener = strategy;
		}
	}

	// 异常处理监听器接口
	public interface CrashListener {
		public void onCrash(String crashInfo);
	}
}
