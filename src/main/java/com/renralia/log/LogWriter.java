/*
 * Each event becomes one JSON line appended to a file in the app's files directory, and every
 * write then queues an upload attempt on the executor. The upload sends the whole file line by
 * line and then deletes it, so lines that fail to upload stay for the next attempt.
 */
package com.renralia.log;

import android.content.Context;

import com.renralia.log.strategy.HttpUploadChannel;
import com.renralia.log.strategy.UploadWriter;
import com.renralia.log.util.Utils;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * 日志写入: 每行追加到日志文件, 有网络时通过 HttpUploadChannel 上传, 上传成功后清空文件。
 */
public class LogWriter {

    static final String LOG_FILE = "watch_log.txt";

    private final HttpUploadChannel channel;

    private final File file;

    private final Utils.AnalyticsExecutor executor = new Utils.AnalyticsExecutor();

    private LogWriter(Context context) {
        channel = new HttpUploadChannel(context);
        file = new File(context.getFilesDir(), LOG_FILE);
    }

    public static LogWriter create(Context context) {
        return new LogWriter(context.getApplicationContext());
    }

    public void setLocation(String location) {
        channel.setAddress(location);
    }

    public void logEvent(String eventName, LogParams params) {
        // Events without attributes get an empty LogAttributes.
        logEventWithAttributes(eventName, new LogAttributes(), params);
    }

    public void logEventWithAttributes(String eventName, LogAttributes attributes, LogParams params) {
        write(new JSONObject(new LogEvent(eventName, attributes, params)).toString());
    }

    public void write(final String line) {
        // The file's lock is shared with upload, so no line can be appended between the upload
        // reading the file and deleting it.
        synchronized (file) {
            try (Writer out = new FileWriter(file, true)) {
                out.write(line + "\n");
            } catch (IOException e) {
                Utils.logError(e, "Fail to write log");
                // A line that can't be written triggers no upload.
                return;
            }
        }
        // Every line queues its own upload attempt, and when no network is available that attempt
        // returns at once.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                upload();
            }
        });
    }

    private void upload() {
        if (!channel.isNetworkAvailable()) {
            return;
        }
        synchronized (file) {
            if (!file.exists()) {
                return;
            }
            try (BufferedReader in = new BufferedReader(new FileReader(file))) {
                UploadWriter writer = channel.openWriter(null).open();
                try {
                    for (String line = in.readLine(); line != null; line = in.readLine()) {
                        writer.writeLine(line);
                    }
                    writer.flush();
                } finally {
                    writer.close();
                }
                // The file is deleted only when reading, writing and closing threw no IOException;
                // otherwise the file and its lines remain.
                file.delete();
            } catch (IOException e) {
                Utils.logError(e, "Fail to upload log");
            }
        }
    }
}
