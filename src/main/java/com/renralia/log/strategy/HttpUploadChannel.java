/*
 * Sends log lines to an HTTP endpoint in a POST request. HttpUploadChannel checks connectivity and
 * builds the request URL from the device id, app channel, version details, OS release, device
 * model, the configured address and a type. openWriter hands the caller an HttpUploadWriter bound
 * to this channel. The writer must be opened, given lines, then closed: open builds the URL and
 * starts the POST body, writeLine buffers text into it, and close sends the body, reads the reply
 * and turns a status of 300 or more into an UploadException.
 */
package com.renralia.log.strategy;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.renralia.log.util.Utils;
import com.renralia.speech.util.DeviceIdUtil;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Http日志提交通道
 */
public class HttpUploadChannel extends UploadChannel {

    /**
     * Starts empty so buildUrl can always encode it; setAddress replaces it, and every later
     * buildUrl call picks up the new value.
     */
    private String address = "";

    /**
     * Channel name filled lazily by getChannel; while it is null or empty the lookup is repeated
     * on each call.
     */
    private String channel;

    public HttpUploadChannel(Context context) {
        super(context);
    }

    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * Builds the query string fresh on each call, so a changed address takes effect at the next
     * open. Every value goes through urlEncode, and the device id is read twice and sent as both
     * user_id and deviceid. The result always starts with the fixed endpoint, so it is never
     * empty.
     */
    private String buildUrl(String type) {
        StringBuilder sb = new StringBuilder();
        sb.append("http://heartbeat.logs.example/query").append("?");
        sb.append("user_id=").append(urlEncode(DeviceIdUtil.getDeviceId(context)));
        sb.append("&channel=").append(urlEncode(getChannel(context)));
        sb.append("&net_state=").append(urlEncode(""));
        sb.append("&deviceid=").append(urlEncode(DeviceIdUtil.getDeviceId(context)));
        sb.append("&version=").append(urlEncode(getVersionCode(context)));
        sb.append("&version_name=").append(urlEncode(getVersionName(context)));
        sb.append("&sys_version=").append(urlEncode(android.os.Build.VERSION.RELEASE));
        sb.append("&sys_model=").append(urlEncode(android.os.Build.MODEL));
        sb.append("&address=").append(urlEncode(address));
        sb.append("&type=").append(urlEncode(type));
        return sb.toString();
    }

    private String getChannel(Context ctx) {
        // PackageManager is queried only while nothing is cached; a value once found is kept for
        // later calls.
        if (TextUtils.isEmpty(channel)) {
            try {
                ApplicationInfo appinfo = ctx.getPackageManager()
                        .getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
                // metaData is null when the manifest declares no meta-data; the exception that
                // follows lands in the catch and leaves an empty channel.
                Object value = appinfo.metaData.get("UMENG_CHANNEL");
                // A missing key leaves channel unchanged, so this call can return null and the
                // next call looks again.
                if (value != null) {
                    channel = value.toString();
                }
            } catch (Exception e) {
                channel = "";
            }
        }

        return channel;
    }

    /**
     * Returns the numeric versionCode as text, e.g. 12 becomes "12"; returns null if the package
     * is not found.
     */
    private String getVersionCode(Context ctx) {
        String versionCode = null;
        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);

            versionCode = String.valueOf(pi.versionCode);
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }
        return versionCode;
    }

    /**
     * Same lookup as getVersionCode, but passes versionName through String.valueOf.
     */
    private String getVersionName(Context ctx) {
        String versionCode = null;
        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);

            versionCode = String.valueOf(pi.versionName);
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }
        return versionCode;
    }

    /**
     * Encodes in UTF-8 form style, e.g. "a b&c" becomes "a+b%26c"; null and empty strings come
     * back as given, and on an encoding failure the raw text is returned.
     */
    private static String urlEncode(String url) {
        if (!TextUtils.isEmpty(url)) {
            try {
                url = URLEncoder.encode(url, "utf-8");
            } catch (UnsupportedEncodingException e) {

            }
        }
        return url;
    }

    /**
     * Reports false when there is no active network or it is not connected, logging the reason
     * when debug output is on.
     */
    @Override
    public boolean isNetworkAvailable() {
        final ConnectivityManager connMgr =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo == null || !networkInfo.isConnected()) {
            Utils.logDebug("...no network connectivity");
            return false;
        }
        return true;
    }

    /**
     * Returns an unopened writer; the caller must call open before writing.
     */
    @Override
    public UploadWriter openWriter(Map<String, String> params) {
        return new HttpUploadWriter(params, this);
    }

    /**
     * Creates an HTTP connection for an egress URL
     *
     * @param url the URL to connect to
     * @return An HTTP connection ready to use
     * @throws IOException
     */
    public static HttpURLConnection openPostConnection(String url) throws IOException {
        HttpURLConnection conn = openConnection(url);
        conn.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
        // Enabling output makes HttpURLConnection send a request body, which turns the default GET
        // into a POST.
        conn.setDoOutput(true);
        return conn;
    }

    /**
     * 打开HTTP连接
     * 
     * @param url the URL to connect to
     * @return 可用的HTTP连接
     * @throws IOException
     */
    protected static HttpURLConnection openConnection(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // Connecting waits up to 15 s and each read up to 20 s; a slower server raises
        // SocketTimeoutException from the call that is waiting.
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(20000);
        conn.setDoInput(true);
        return conn;
    }

    /**
     * Carries one POST request per open: the connection and its buffered body writer live from
     * open until close.
     */
    static class HttpUploadWriter extends UploadWriter {

        private HttpUploadChannel owner;

        private Map<String, String> params;

        private HttpURLConnection connection;

        private BufferedWriter writer;

        public HttpUploadWriter(Map<String, String> params, HttpUploadChannel owner) {
            this.params = params;
            this.owner = owner;
        }

        @Override
        public UploadWriter open() throws IOException {
            // The type "watch" is fixed for every upload made through this writer.
            String url = owner.buildUrl("watch");

            if (TextUtils.isEmpty(url)) {
                throw new IOException("getUrl 不能为空");
            }

            StringBuilder realUrl = new StringBuilder(url);
            // Each entry is added as &key=value exactly as given, e.g. {level=warn} adds
            // "&level=warn".
            if (params != null && params.size() > 0) {
                for (Map.Entry<String, String> entry : this.params.entrySet()) {
                    realUrl.append("&").append(entry.getKey()).append("=").append(entry.getValue());
                }
            }
            connection = HttpUploadChannel.openPostConnection(realUrl.toString());
            // getOutputStream connects and starts the request body; OutputStreamWriter uses the
            // platform default charset.
            writer = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream()));

            return this;
        }

        @Override
        public boolean writeLine(String line) throws IOException {
            // Each line gets a trailing newline; the result is always true, and failures surface
            // as IOException.
            writer.write(line + "\n");
            return true;
        }

        @Override
        public UploadWriter flush() throws IOException {
            writer.flush();
            return this;
        }

        @Override
        public void close() throws IOException {
            try {
                // Pushes buffered text out before getResponseCode, which completes the request and
                // waits for the status.
                writer.flush();
                int responseCode = connection.getResponseCode();
                String responseMessage;
                try {
                    // getInputStream throws for statuses of 400 and up, so in that case the body
                    // becomes a short note with the exception text.
                    responseMessage = Utils.readStream(connection.getInputStream());
                } catch (IOException e) {
                    // We weren't able to read from the input stream
                    responseMessage = "Could not read response body for rejected message: " + e.toString();
                }

                // A redirect, client or server status such as 302 or 500 becomes an
                // UploadException carrying code, reason and body; a 2xx status returns normally.
                if (responseCode >= 300) {
                    throw new UploadException(responseCode, connection.getResponseMessage(), responseMessage);
                }

            } finally {
                // Runs even when the request or status check throws, so the connection and writer
                // are released on every path.
                connection.disconnect();
                writer.close();
            }
        }
    }

}
