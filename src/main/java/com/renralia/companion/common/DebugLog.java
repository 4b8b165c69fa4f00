/*
 * Debug logger that, when the static flag is on, tags each message with the caller's class, method
 * and line, appends it to a per-day text file on external storage and also sends it to logcat. The
 * static entry points funnel into logDetailed, which builds the message and hands file output to
 * the lazily created singleton. The flag starts false, so init must run to read it from settings.
 * The file writer stays open between calls and is reopened when the day stamp changes; close
 * releases it and the next write reopens it.
 */
package com.renralia.companion.common;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.renralia.companion.settings.DeviceSettings;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DebugLog {
    /**
     * Read without locking by the logging entry points and by MemoryMonitor; while false nothing
     * is formatted, written or sent to logcat.
     */
    public static boolean enabled = false;

    private static String TAG = "Hll";

    private static String LOG_DIR = null;

    static {
        // Left null when storage isn't mounted at class load, which makes openWriter fail so
        // messages reach only logcat.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            LOG_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/companion/log";
        }
    }

    private static DebugLog instance = null;

    public synchronized static DebugLog getInstance() {
        if (instance == null) {
            instance = new DebugLog();
        }
        return instance;
    }

    public void init() {
        enabled = DeviceSettings.isDebugEnabled();
    }

    private String currentDate;
    private BufferedWriter writer = null;

    private SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm:ss:SSS", Locale.getDefault());
    private Calendar calendar = Calendar.getInstance();

    private DebugLog() {
    }

    public static void log(String msg) {
        logFormatted(TAG, msg);
    }

    public static void logFormatted(String tag, String msg, Object... args) {
        logDetailed(tag, null, msg, args);
    }

    public static void logDetailed(String tag, Throwable throwable, Object format, Object... args) {
        if (!enabled) return;

        // Frame of the code that called the public logging method
        StackTraceElement stackTraceElement = Thread.currentThread().getStackTrace()[4];
        // Frame 4 is counted from this method, so the caller reported depends on how many of this
        // class's methods sit above it; going through log adds one frame more than logFormatted.
        String className = stackTraceElement.getClassName();
        // Keeps only the simple class name, e.g. a.b.Foo becomes Foo.
        className = className.substring(className.lastIndexOf(".") + 1);
        int lineNumber = stackTraceElement.getLineNumber();
        String methodName = stackTraceElement.getMethodName();

        StringBuilder builder = new StringBuilder();
        builder.append(className).append(":").append(methodName).append("()-->").append(lineNumber).append(" ");

        if (format != null) {
            try {
                // A non-String format used with args, or a pattern that doesn't fit them, throws
                // and falls back to the raw format text.
                builder.append(args == null || args.length == 0 ? format.toString() : String.format((String) format, args));
            } catch (Exception e) {
                builder.append(format.toString());
            }
        }

        String msg = builder.toString();

        getInstance().write(tag, msg, throwable);

        Log.d(tag, msg, throwable);
    }

    public void close() {
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException ignore) {
            }
        }
        writer = null;
    }

    private synchronized void write(String tag, String msg, Throwable t) {
        // Opens lazily on first use; if opening fails, the message goes only to logcat.
        if ((writer != null) || openWriter()) {
            try {
                // Start a new file when the day changes
                if (!dateStamp().equals(currentDate)) {
                    writer.flush();
                    writer.close();
                    if (!openWriter()) {
                        return;
                    }
                }

                StringBuilder line = buildLine(tag, msg, t);
                writer.write(line.toString());
                writer.flush();
                // The newline is written after the flush, so it stays in the buffer until the next
                // line's flush or close.
                writer.newLine();
            } catch (IOException ignore) {
            }
        }
    }

    private boolean openWriter() {
        if (LOG_DIR == null) return false;

        File dir = new File(LOG_DIR);
        if (!dir.exists() && !dir.mkdirs()) return false;

        currentDate = dateStamp();
        // The file is opened in append mode, so restarts on the same day continue one file.
        File file = new File(LOG_DIR, fileName(currentDate));

        // Cleared first so a failed open leaves write seeing no writer and retrying on the next
        // message.
        writer = null;
        try {
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, true)));
        } catch (FileNotFoundException e) {
            return false;
        }

        return true;
    }

    private StringBuilder buildLine(String tag, String msg, Throwable t) {
        StringBuilder line = new StringBuilder(512);
        line.append(timestamp());
        line.append(" ");
        line.append(tag);
        line.append("\t");
        if (!TextUtils.isEmpty(msg)) {
            line.append(msg);
            if (t != null) {
                line.append("\n\t");
            }
        }
        // Log.getStackTraceString returns an empty string for null, so lines without a throwable
        // end after the message.
        line.append(Log.getStackTraceString(t));

        return line;
    }

    private String timestamp() {
        calendar.setTimeInMillis(System.currentTimeMillis());
        return dateFormat.format(calendar.getTime());
    }

    private String fileName(String date) {
        if (!TextUtils.isEmpty(date)) {
            return "debug_log_" + date + ".txt";
        }

        return "debug_log.txt";
    }

    private String dateStamp() {
        // Built fresh on each call; the yyMMdd text serves as both the file-name suffix and the
        // rollover key compared in write.
        return new SimpleDateFormat("yyMMdd", Locale.getDefault()).format(new Date());
    }
}
