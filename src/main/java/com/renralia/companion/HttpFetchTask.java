/*
 * Runs each GET in turn on the task's background thread and returns the response code of the last
 * URL that gave one, or -1 if none did or no URL was passed.
 */
package com.renralia.companion;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * GETs each URL off the main thread (the switch configuration of the paired model); the answer is
 * read and dropped.
 */
public class HttpFetchTask extends AsyncTask<String, Void, Integer> {

    @Override
    protected Integer doInBackground(String... urls) {
        int code = -1;
        for (String url : urls) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                // Ten seconds each for connecting and for reading, so one dead URL can't hold the
                // loop for long.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                code = connection.getResponseCode();
                // A code of 400 or more has its body on the error stream, where getInputStream
                // would throw.
                InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
                if (in != null) {
                    byte[] buffer = new byte[4096];
                    while (in.read(buffer) > 0) {
                        // drained, so that the connection can be reused
                    }
                    in.close();
                }
                connection.disconnect();
            } catch (IOException e) {
                Log.w("HttpFetchTask", "fetch failed: " + url, e);
            }
        }
        return code;
    }
}
