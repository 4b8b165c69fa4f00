package com.umeng.update;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Stand-in for the Umeng app-update SDK: it asks the update server (http://update.umeng.example/check,
 * the stand-in com.renralia.standin.UpdateServer in tests) whether a newer release of the app exists,
 * sending the app's package, versionCode and UMENG_CHANNEL meta-data. The check runs off the main
 * thread; the listener is told on the main thread, and a found update shows the dialog unless
 * setUpdateAutoPopup(false) was called.
 */
public class UmengUpdateAgent {
    private static final String CHECK_URL = "http://update.umeng.example/check";
    private static final int TIMEOUT_MS = 5000;
    private static final int STATUS_UPDATE = 0;
    private static final int STATUS_NO_UPDATE = 1;
    private static final int STATUS_NOT_WIFI = 2;
    private static final int STATUS_TIMEOUT = 3;

    private static boolean updateAutoPopup = true;
    private static UmengUpdateListener updateListener;

    public static void setUpdateAutoPopup(boolean autoPopup) {
        updateAutoPopup = autoPopup;
    }

    public static void setUpdateListener(UmengUpdateListener listener) {
        updateListener = listener;
    }

    /** Checks on Wi-Fi only. */
    public static void update(Context context) {
        check(context, true);
    }

    /** Checks on any network. */
    public static void forceUpdate(Context context) {
        check(context, false);
    }

    public static void showUpdateDialog(final Context context, final UpdateResponse response) {
        new AlertDialog.Builder(context)
                .setTitle(response.version)
                .setMessage(response.notes)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Confirming only opens apkUrl in whichever app handles it, whereas the
                        // Umeng SDK downloads the package itself.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(response.apkUrl));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }
                })
                .show();
    }

    private static void check(final Context context, boolean wifiOnly) {
        final UmengUpdateListener listener = updateListener;
        final boolean autoPopup = updateAutoPopup;
        if (wifiOnly && !onWifi(context)) {
            deliver(context, listener, autoPopup, STATUS_NOT_WIFI, null);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                UpdateResponse response = null;
                int status;
                try {
                    response = ask(context);
                    status = response != null ? STATUS_UPDATE : STATUS_NO_UPDATE;
                } catch (Exception e) {
                    status = STATUS_TIMEOUT;
                }
                deliver(context, listener, autoPopup, status, response);
            }
        }, "UmengUpdateCheck").start();
    }

    private static boolean onWifi(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static UpdateResponse ask(Context context) throws Exception {
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();
        int versionCode = packageManager.getPackageInfo(packageName, 0).versionCode;
        ApplicationInfo info = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
        Object channel = info.metaData == null ? null : info.metaData.get("UMENG_CHANNEL");
        URL url = new URL(CHECK_URL + "?package=" + URLEncoder.encode(packageName, "UTF-8")
                + "&version_code=" + versionCode
                + "&channel=" + URLEncoder.encode(channel == null ? "" : channel.toString(), "UTF-8"));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                    body.write(buffer, 0, n);
                }
            }
            JSONObject answer = new JSONObject(body.toString("UTF-8"));
            if (!answer.optBoolean("update")) {
                return null;
            }
            return new UpdateResponse(answer.getString("version"), answer.optString("notes"), answer.getString("url"));
        } finally {
            connection.disconnect();
        }
    }

    private static void deliver(final Context context, final UmengUpdateListener listener, final boolean autoPopup,
                                final int status, final UpdateResponse response) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onUpdateReturned(status, response);
                }
                if (status == STATUS_UPDATE && autoPopup) {
                    showUpdateDialog(context, response);
                }
            }
        });
    }
}
