/*
 * Posts and updates the app's status-bar notifications from static methods, using a
 * NotificationManager fetched once from the application instance when the class loads. Two methods
 * list new versions or app updates under fixed ids 293 and 292. The connection notification always
 * uses id 291, so each new post replaces the previous one. showConnectionNotification first stores
 * the shared contentIntent, and every path into the asynchronous update callbacks starts there, so
 * contentIntent is set before they rebuild connectingNotification.
 */
package com.renralia.companion.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.renralia.android.common.api.HllApiClient;
import com.renralia.android.common.api.Result;
import com.renralia.android.common.api.ResultCallback;
import com.renralia.android.wearable.NodeApi;
import com.renralia.android.wearable.Wearable;
import com.renralia.android.wearable.internal.LocalNodeApi;
import com.renralia.companion.CompanionApplication;
import com.renralia.companion.MainActivity;
import com.renralia.companion.R;
import com.renralia.companion.WatchApiClient;
import com.renralia.companion.appstore.AppStoreActivity;
import com.renralia.companion.appstore.LocalAppActivity;
import com.renralia.companion.appstore.entity.DownloadEntry;

import java.util.List;

public class NotificationHelper {
    private static NotificationManager notificationManager;
    /**
     * Holds the latest connection notification built by showConnectionNotification or by an update
     * callback.
     */
    private static Notification connectingNotification;
    /**
     * Set by showConnectionNotification and reused by the asynchronous updates, so a tap on any
     * connection notification opens MainActivity.
     */
    private static PendingIntent contentIntent;

    static {
        notificationManager =
                (NotificationManager) CompanionApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * 如果有新的fitwear版本,显示notification
     *
     * @param downloads
     */
    public static void showFitwearVersionNotification(List<DownloadEntry> downloads) {
        // The text is the header string followed directly by each entry's summary and a comma, and
        // the final comma is then removed. Header H with summaries A and B gives HA,B.
        StringBuilder builder = new StringBuilder();
        builder.append(CompanionApplication.getInstance().getResources().
                getString(R.string.fitwear_version_notify));

        for (DownloadEntry download : downloads) {
            builder.append(download.info.getSummary()).append(",");
        }

        if (builder.length() > 0) {
            builder.deleteCharAt(builder.length() - 1);
        }

        Intent overlayIntent = new Intent(CompanionApplication.getInstance(), LocalAppActivity.class);
        overlayIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        overlayIntent.putExtra("entry_key", "nav_mine");
        // Request code 0 with FLAG_UPDATE_CURRENT reuses an existing PendingIntent for the same
        // target and replaces its extras. The app-update method targets a different activity, so
        // the two stay distinct.
        PendingIntent contentIntent = PendingIntent.getActivity(CompanionApplication.getInstance(),
                0, overlayIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = new NotificationCompat.Builder(CompanionApplication.getInstance())
                .setSmallIcon(getNotificationIcon())
                .setContentTitle(CompanionApplication.getInstance().getResources().
                        getString(R.string.fitwear_version_notify_title))
                .setContentText(builder.toString())
                .setContentIntent(contentIntent)
                .build();
        // Auto-cancel removes the notification once the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        // The fixed id means each call replaces the previous notice instead of adding another.
        notificationManager.notify(293, notification);
    }

    /**
     * Works like showFitwearVersionNotification, but joins each entry's label, opens
     * AppStoreActivity and posts under id 292.
     */
    public static void showAppUpdateNotification(List<DownloadEntry> downloads) {
        StringBuilder builder = new StringBuilder();
        builder.append(CompanionApplication.getInstance().getResources().
                getString(R.string.update_notify));

        for (DownloadEntry download : downloads) {
            builder.append(download.label).append(",");
        }

        if (builder.length() > 0) {
            builder.deleteCharAt(builder.length() - 1);
        }

        Intent overlayIntent = new Intent(CompanionApplication.getInstance(), AppStoreActivity.class);
        overlayIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        overlayIntent.putExtra("entry_key", "nav_mine");
        PendingIntent contentIntent = PendingIntent.getActivity(CompanionApplication.getInstance(),
                0, overlayIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = new NotificationCompat.Builder(CompanionApplication.getInstance())
                .setSmallIcon(getNotificationIcon())
                .setContentTitle(CompanionApplication.getInstance().getResources().
                        getString(R.string.update_notify_title))
                .setContentText(builder.toString())
                .setContentIntent(contentIntent)
                .build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        notificationManager.notify(292, notification);
    }

    public static void showConnectionNotification(int connectionState, String name) {
        Intent overlayIntent = new Intent(Intent.ACTION_MAIN);
        overlayIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        overlayIntent.setClass(CompanionApplication.getInstance(), MainActivity.class);
        // NEW_TASK is required to start an activity from the application context. The launcher
        // action and category with RESET_TASK_IF_NEEDED match the intent a launcher sends.
        overlayIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        contentIntent = PendingIntent.getActivity(CompanionApplication.getInstance(),
                0, overlayIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Without a name, the text must come from the connection state and the wearable APIs. With
        // a name, the connecting message is built directly as head + name + tail.
        if (TextUtils.isEmpty(name)) {
            updateConnectionStatus(connectionState);
        } else {
            StringBuilder builder = new StringBuilder();
            builder.append(CompanionApplication.getInstance().getResources().
                    getString(R.string.bluetooth_is_connecting_head));
            builder.append(name);
            builder.append(CompanionApplication.getInstance().getResources().
                    getString(R.string.bluetooth_is_connecting_tail));

            connectingNotification = new NotificationCompat.Builder(CompanionApplication.getInstance())
                    .setSmallIcon(getNotificationIcon())
                    .setContentTitle(CompanionApplication.getInstance().getResources().
                            getString(R.string.app_name))
                    .setContentText(builder.toString())
                    .setContentIntent(contentIntent)
                    .addExtras(buildConnectingExtras())
                    .build();
            // This is an assignment, not |=, so FLAG_NO_CLEAR is the only flag. The user cannot
            // swipe the notification away; cancelConnectionNotification removes it.
            connectingNotification.flags = Notification.FLAG_NO_CLEAR;

            if (notificationManager != null) {
                notificationManager.notify(291, connectingNotification);
            }
        }
    }

    /**
     * Removes the connection notification. updateConnectionStatus also calls it when Bluetooth is
     * off in state 3.
     */
    public static void cancelConnectionNotification() {
        if (notificationManager != null) {
            notificationManager.cancel(291);
        }
    }

    /**
     * format holds a literal "%s" that is replaced by the local node's display name. flags, when
     * not null, replace the built notification's flags; null leaves the builder's defaults, so the
     * notification can be cleared.
     */
    private static void updateConnectionNotification(final String format, final Integer flags) {
        final HllApiClient client = WatchApiClient.getClient();
        // The lookup is asynchronous, and nothing is posted if it fails or returns no node.
        Wearable.localNodeApi.getLocalNode(client).setResultCallback(new ResultCallback() {
            @Override
            public void onResult(Result result) {
                handleResult((LocalNodeApi.LocalNodeResult) result);
            }

            public void handleResult(LocalNodeApi.LocalNodeResult result) {
                if (result.getStatus().isSuccess() && result.getNode() != null) {
                    String name = result.getNode().getDisplayName();
                    Integer tmpFlag = flags;
                    // An empty display name turns the text into the disconnect string and drops
                    // the flags, so even a no-clear request yields a clearable notification.
                    if (TextUtils.isEmpty(name)) {
                        tmpFlag = null;
                        name = CompanionApplication.getInstance().getResources().
                                getString(R.string.bluetooth_disconnect);
                    } else {
                        // String.replace swaps every literal "%s"; this is not String.format. The
                        // template "%s X" with name W1 becomes "W1 X".
                        name = format.replace("%s", name);
                    }

                    connectingNotification = new NotificationCompat.Builder(CompanionApplication.getInstance())
                            .setSmallIcon(getNotificationIcon())
                            .setContentTitle(CompanionApplication.getInstance().getResources().
                                    getString(R.string.app_name))
                            .setContentText(name)
                            .setContentIntent(contentIntent)
                            .addExtras(buildConnectingExtras())
                            .build();
                    if (tmpFlag != null) {
                        connectingNotification.flags = tmpFlag;
                    }

                    notificationManager.notify(291, connectingNotification);
                }
            }
        });
    }

    /**
     * Picks the message template for the connection state, and values other than 0 to 3 post
     * nothing. States 1, 2 and 0 go straight to updateConnectionNotification, while state 3 first
     * asks the wearable APIs which case applies.
     */
    private static void updateConnectionStatus(int connectionState) {
        if (connectionState == 3) {
            // With Bluetooth off, state 3 removes the notification instead of updating it.
            if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                cancelConnectionNotification();
                return;
            }

            final HllApiClient client = WatchApiClient.getClient();
            Wearable.nodeApi.getConnectedNodes(client).setResultCallback(new ResultCallback() {
                @Override
                public void onResult(Result result) {
                    handleResult((NodeApi.GetConnectedNodesResult) result);
                }

                public void handleResult(NodeApi.GetConnectedNodesResult connectedNodes) {
                    // Any connected node gives the connected text, kept uncleared. Otherwise a
                    // second query on the local node chooses between the disconnected and
                    // connecting texts.
                    if (!connectedNodes.getNodes().isEmpty()) {
                        // Already connected to some nearby node
                        StringBuilder builder = new StringBuilder();
                        builder.append("%s ");
                        builder.append(CompanionApplication.getInstance().getResources().
                                getString(R.string.bluetooth_connect));
                        updateConnectionNotification(builder.toString(), Notification.FLAG_NO_CLEAR);
                    } else {
                        // No connected node: check the local node's state
                        Wearable.localNodeApi.getLocalNode(client).setResultCallback(
                                new ConnectionStateCallback());
                    }
                }
            });

            return;
        } else if (connectionState == 1) {
            StringBuilder builder = new StringBuilder();
            builder.append("%s ");
            builder.append(CompanionApplication.getInstance().getResources().
                    getString(R.string.bluetooth_connect));
            // Connected text, posted so the user cannot clear it.
            updateConnectionNotification(builder.toString(), Notification.FLAG_NO_CLEAR);
            return;
        } else if (connectionState == 2) {
            StringBuilder builder = new StringBuilder();
            builder.append("%s ");
            builder.append(CompanionApplication.getInstance().getResources().
                    getString(R.string.bluetooth_disconnect));
            // Disconnected text with null flags, so the user can clear it.
            updateConnectionNotification(builder.toString(), null);
            return;
        } else if (connectionState == 0) {
            StringBuilder builder = new StringBuilder();
            builder.append(CompanionApplication.getInstance().getResources().
                    getString(R.string.bluetooth_is_connecting_head));
            // The name goes between the connecting head and tail strings, the same shape the named
            // branch of showConnectionNotification builds.
            builder.append("%s");
            builder.append(CompanionApplication.getInstance().getResources().
                    getString(R.string.bluetooth_is_connecting_tail));
            updateConnectionNotification(builder.toString(), Notification.FLAG_NO_CLEAR);
        }
    }

    private static int getNotificationIcon() {
        // API level LOLLIPOP and later get R.drawable.fit; earlier levels get the launcher icon.
        boolean useWhiteIcon =
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.fit : R.drawable.ic_launcher;
    }

    private static Bundle buildConnectingExtras() {
        // Every connection notification carries this boolean extra, set to true.
        Bundle extras = new Bundle();
        extras.putBoolean("disallow.fitwear", true);
        return extras;
    }

    /**
     * The second step for state 3 when no node is connected. It reads whether the local node is
     * connecting and picks the matching template; if the query fails it posts nothing.
     */
    private static class ConnectionStateCallback implements ResultCallback {

        @Override
        public void onResult(Result result) {
            handleResult((LocalNodeApi.LocalNodeResult) result);
        }

        public void handleResult(LocalNodeApi.LocalNodeResult result) {
            if(result.getStatus().isSuccess()) {
                if(!result.getNode().isConnecting()) {
                    StringBuilder builder = new StringBuilder();
                    builder.append("%s ");
                    builder.append(CompanionApplication.getInstance().getResources().
                            getString(R.string.bluetooth_disconnect));
                    updateConnectionNotification(builder.toString(), null);
                } else {
                    StringBuilder builder = new StringBuilder();
                    builder.append(CompanionApplication.getInstance().getResources().
                            getString(R.string.bluetooth_is_connecting_head));
                    builder.append("%s");
                    builder.append(CompanionApplication.getInstance().getResources().
                            getString(R.string.bluetooth_is_connecting_tail));
                    updateConnectionNotification(builder.toString(), Notification.FLAG_NO_CLEAR);
                }
            }
        }
    }
}
