/*
 * Downloads one URL into a file on a fresh thread, resuming from startOffset when the server
 * answers with a partial response. execute starts the thread. download opens the connection,
 * reports the total size, writes 8 KB chunks to the file while counting bytes, then reports finish
 * or error. Every callback is posted to the handler given by setHandler, which must be set before
 * execute. stop ends both the copy loop and any callback not yet run.
 */
package com.renralia.companion.appstore.service.download;

import android.content.Context;
import android.os.Handler;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * @brief 一次HTTP下载. GETs the url into filePath on its own thread, from startOffset on with a
 * Range request, and reports to the listener on the handler's thread. A status other than 2xx is
 * an error.
 */
public final class HttpTask {
    private final URL url;
    private final String filePath;
    private final int startOffset;
    private final DownloadListener listener;
    private Handler handler;
    /**
     * Set on the caller's thread and read by both the download thread and the handler's thread.
     */
    private volatile boolean stopped;
    /**
     * Counts the bytes in the file, including any resumed part; only the download thread writes
     * it.
     */
    private volatile long downloadedSize;

    public HttpTask(Context context, String url, String filePath, int startOffset, DownloadListener listener)
            throws MalformedURLException {
        this.url = new URL(url);
        this.filePath = filePath;
        this.startOffset = startOffset;
        this.listener = listener;
        this.downloadedSize = startOffset;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void execute(String... params) {
        new Thread("HttpTask") {
            @Override
            public void run() {
                download();
            }
        }.start();
    }

    public void stop() {
        stopped = true;
    }

    public long getDownloadedSize() {
        return downloadedSize;
    }

    private void download() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (startOffset > 0) {
                connection.setRequestProperty("Range", "bytes=" + startOffset + "-");
            }
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            // Only a partial answer continues the saved part; a whole answer starts it again.
            boolean append = code == HttpURLConnection.HTTP_PARTIAL;
            long base = append ? startOffset : 0;
            downloadedSize = base;
            // For example, resuming at 1000 with a 206 reply of 500 bytes gives 1500, while a 200
            // reply of 1500 bytes gives base 0 and 1500.
            final int totalSize = (int) (base + connection.getContentLength());
            deliver(new Runnable() {
                @Override
                public void run() {
                    listener.onStart(HttpTask.this, totalSize);
                }
            });
            InputStream in = connection.getInputStream();
            // Append keeps the saved bytes after a partial reply; otherwise the file is truncated
            // and rewritten from byte 0.
            OutputStream out = new FileOutputStream(filePath, append);
            try {
                byte[] buffer = new byte[8192];
                // read returns -1 at the end of the stream, which ends the loop; setting stopped
                // ends it after the current chunk.
                for (int n = in.read(buffer); n > 0 && !stopped; n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                    downloadedSize += n;
                    // One progress post per chunk; the listener reads the count from
                    // getDownloadedSize, which may have moved ahead by the time the post runs.
                    deliver(new Runnable() {
                        @Override
                        public void run() {
                            listener.onProgress(HttpTask.this);
                        }
                    });
                }
            } finally {
                out.close();
                in.close();
            }
            // Also reached after a stop, but deliver then drops it, so a stopped task reports
            // neither finish nor error.
            deliver(new Runnable() {
                @Override
                public void run() {
                    listener.onFinish(HttpTask.this);
                }
            });
        } catch (final IOException e) {
            deliver(new Runnable() {
                @Override
                public void run() {
                    listener.onError(HttpTask.this, e);
                }
            });
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Hands a callback to the handler's thread; once the task is stopped, none reaches the listener.
     */
    private void deliver(final Runnable callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!stopped) {
                    callback.run();
                }
            }
        });
    }
}
