/*
 * Shared helpers for the logging code. They cover whitespace checks, reading a whole response
 * stream into one string, debug and error logging gated by the global debug flag, and a concurrent
 * map that ignores null entries. There is also a background executor whose threads carry
 * sequential names and low priority. AnalyticsExecutor gets its threads from
 * AnalyticsThreadFactory, which builds AnalyticsThread instances.
 */
package com.renralia.log.util;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class Utils {

    /*
     * 调试开关
     */
    public static boolean debug = false;

    @SuppressLint("SimpleDateFormat")
    private static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");


    /**
     * Checks if a string is null, empty or only whitespace.
     *
     * @param sequence char sequence to check
     * @return true iff the char sequence is null, empty or only whitespace
     */
    public static boolean isBlank(CharSequence sequence) {
        // TextUtils.isEmpty covers null and zero-length text, and getTrimmedLength covers text
        // made only of spaces or tabs.
        return TextUtils.isEmpty(sequence) || TextUtils.getTrimmedLength(sequence) == 0;
    }

    /**
     * Wrap an InputStream in a BufferedReader
     *
     * @param inputStream the incoming stream
     * @return a BufferedReader
     */
    public static BufferedReader toBufferedReader(InputStream inputStream) {
        return new BufferedReader(new InputStreamReader(inputStream));
    }

    /**
     * Reads to end of stream and joins the lines; the stream is not closed here.
     */
    public static String readStream(InputStream inputStream) throws IOException {
        return readAll(toBufferedReader(inputStream));
    }

    /**
     * Reads all of the content from the buffered reader.
     *
     * @param bufferedReader to be read.
     * @return a string containing the inputstream's contents
     */
    public static String readAll(final BufferedReader bufferedReader) throws IOException {
        StringBuilder stringBuilder = new StringBuilder();
        while (true) {
            String line = bufferedReader.readLine();
            if (line != null) {
                // readLine strips line terminators and nothing is added back, so the lines "a" and
                // "b" come back as "ab".
                stringBuilder.append(line);
            } else {
                break;
            }
        }
        return stringBuilder.toString();
    }

    /**
     * Logs messages with {@link android.util.Log#DEBUG} priority. Format and args are passed through
     * to String.format
     *
     * @param format the debug message template
     * @param args The arguments for {@code format}
     */
    public static void logDebug(final String format, final Object... args) {
        // Formatting happens only when debug is on, so disabled logging skips the String.format
        // cost.
        if (debug) {
            Log.d("Analytics", String.format(format, args));
        }
    }

    /**
     * Logs messages with {@link android.util.Log#ERROR} priority. Format and args are passed through
     * to String.format
     *
     * @param throwable the throwable to log
     * @param format the error message template
     * @param args The arguments for {@code format}
     */
    public static void logError(final Throwable throwable, final String format, final Object... args) {
        // Same gate as logDebug; with debug off the error is dropped entirely, throwable included.
        if (debug) {
            Log.e("Analytics", String.format(format, args), throwable);
        }
    }


    public static class NullableConcurrentHashMap<K, V> extends ConcurrentHashMap<K, V> {

        public NullableConcurrentHashMap() {
            super();
        }

        public NullableConcurrentHashMap(Map<? extends K, ? extends V> map) {
            super(map);
        }

        /**
         * Maps the key to value and returns the previous value *unless* either key or value is null,
         * in which case null is always returned.
         *
         * @param key the key for the value - null values are not allowed.
         * @param value the value for the key - null values are not allowed.
         * @return the previous value
         */
        @Override
        public V put(K key, V value) {
            // ConcurrentHashMap itself throws NullPointerException on a null key or value; this
            // check drops such pairs silently and leaves the map unchanged.
            if (key == null || value == null) {
                return null;
            }
            return super.put(key, value);
        }
    }


    public static class AnalyticsThreadFactory implements ThreadFactory {
        @Override
        public Thread newThread(Runnable r) {
            return new AnalyticsThread(r);
        }
    }

    private static class AnalyticsThread extends Thread {
        /**
         * Shared by every AnalyticsThread, so names run Analytics-1, Analytics-2 and so on for the
         * life of the process.
         */
        private static final AtomicInteger threadCount = new AtomicInteger(1);

        public AnalyticsThread(Runnable runnable) {
            super(runnable, "Analytics-" + threadCount.getAndIncrement());
        }

        @Override
        public void run() {
            // Priority is lowered inside run, on the new thread itself, because setThreadPriority
            // applies to the calling thread.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            super.run();
        }
    }


    public static class AnalyticsExecutor extends ThreadPoolExecutor {
        public AnalyticsExecutor() {
            // With an unbounded queue the pool grows past its one core thread only when the queue
            // refuses a task, which LinkedBlockingQueue never does, so tasks run one at a time in
            // submission order.
            super(1, 2, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(),
                    new AnalyticsThreadFactory());
        }
    }

}
