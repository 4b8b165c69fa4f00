/*
 * Runs periodic cleanup of a crash directory on its own background thread. scheduleClean posts a
 * clean message, and handleMessage passes each listed file to the filter and then posts the same
 * message again five minutes later. The filter must be set through setListener first. Without a
 * filter, or when the directory cannot be listed, no follow-up is posted and the cycle stops.
 */
package com.renralia.log.crash;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.io.File;

/**
 * Title: CrashFileHandler <br>
 * Description: 定时将崩溃文件交给过滤器处理 <br>
 */
class CrashFileHandler extends Handler {

	private static CrashFileHandler instance = null;

	private CrashLogger.CrashFileFilter listener = null;

	// 初始化句柄并绑定相应线程
	public CrashFileHandler(Looper looper) {
		super(looper);
	}

	// 给出句柄实例
	public static CrashFileHandler getInstance() {
		if (instance == null) { // 若实例为空则新建, 并手动启动相应线程
			HandlerThread handlerThread = new HandlerThread("CrashFileHandler");
			handlerThread.start();
			instance = new CrashFileHandler(handlerThread.getLooper());
		}

		return instance;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case -3200: // 清理无效文件
			cleanFiles((String) msg.obj);

			break;
		default:

			break;
		}
	}

	// 对指定文件夹执行清理, 并在 5 分钟后再次触发
	private void cleanFiles(String dirPath) {
		if (listener != null) {
			File[] files = FileUtils.listFiles(dirPath);
			if (files != null) {
				for (File file : files) {
					listener.shouldDelete(file);
				}
				cancelClean();
				// Pending clean messages are removed first so only one timer is queued; 5 * 60 *
				// 1000 gives 300000 ms.
				this.sendMessageDelayed(
						this.obtainMessage(-3200, dirPath), 5 * 60 * 1000);
			}
		}
	}

	// 定时清理 dirPath 下无用文件和文件夹
	public void scheduleClean(String dirPath) {
		cancelClean(); // 取消上一个触发任务
		obtainMessage(-3200, dirPath).sendToTarget();
	}

	// 取消定时器
	public void cancelClean() {
		removeMessages(-3200);
	}

	// 设置回调加载接口
	public void setListener(CrashLogger.CrashFileFilter strategy) {
		if (listener != strategy) {
			listener = strategy;
		}
	}
}
