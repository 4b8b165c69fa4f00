/*
 * Walks the user through getting a fixed set of packages onto the phone and then asking the
 * connected watch to restart. Each onResume checks which entries of packageNames are installed and
 * repaints the matching progress circles. If any are missing, the button starts downloads; if none
 * are, it becomes a reboot button. Downloads are queued with the system DownloadManager, their IDs
 * are saved in shared preferences, and pendingPackages keeps those circles spinning across
 * resumes. The reboot path turns compat mode on, sends a restart message five seconds later, and
 * polls in a background task until the watch reconnects, then opens AwSuccessActivity.
 */
package com.renralia.companion;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.renralia.android.common.api.HllApiClient;
import com.renralia.android.common.api.Result;
import com.renralia.android.common.api.ResultCallback;
import com.renralia.android.wearable.DataApi;
import com.renralia.android.wearable.Wearable;
import com.renralia.companion.base.BaseActivity;
import com.renralia.companion.packagemanager.PackageUpdateService;
import com.renralia.companion.view.CircleProgressView;
import com.renralia.companion.view.ConfirmDialog;
import com.renralia.watch.WatchMessenger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class AwDownloadActivity extends BaseActivity {

    /**
     * Package names that are checked and downloaded. Index i pairs with progressViewIds[i] and
     * progressViews[i], so all three must keep the same order and length.
     */
    public static final String[] packageNames = {
            "com.google.android.gsf",
            "com.google.android.gms",
            "com.google.android.gsf.login",
            "com.google.android.googlequicksearchbox",
            "com.android.vending",
            "com.google.android.wearable.app"
    };

    /**
     * The one dialog slot shared by showProgress and hideProgress. Each showProgress overwrites
     * it, so hideProgress can only close the newest dialog.
     */
    private ProgressDialog progressDialog;

    /**
     * The reconnect poll currently running, if any. It is cancelled before a new one starts and
     * again in onDestroy.
     */
    private DownloadRebootTask rebootTask;

    /**
     * True below API 21. It picks the download path variant and lets the click handler download
     * directly instead of showing the newer-version tips dialog.
     */
    private boolean isLegacyInstaller;

    /**
     * Circle view IDs, in the same order as packageNames.
     */
    private static final int[] progressViewIds = {
            R.id.cpv_gsf,
            R.id.cpv_gms,
            R.id.cpv_gsf_login,
            R.id.cpv_gsearch,
            R.id.cpv_gstore,
            R.id.cpv_aw
    };

    /**
     * Sized by packageNames but filled by walking progressViewIds, so onCreate throws if the two
     * arrays ever differ in length.
     */
    private CircleProgressView[] progressViews = new CircleProgressView[packageNames.length];

    /**
     * Packages whose downloads were queued by this activity instance. It lives only in memory, so
     * a recreated activity shows those circles greyed again until markPending runs.
     */
    private Set<String> pendingPackages = new HashSet<String>();

    /**
     * Created while the activity is constructed on the main thread, so delayed runnables posted
     * here run on that thread.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aw_download);
        getWindow().setBackgroundDrawableResource(R.color.window_dark_bg);
        TextView tipsView = (TextView) findViewById(R.id.aw_download_tips);
        String text = getString(R.string.download_aw_tips);
        // The tips string resource holds HTML markup, which is rendered into styled text here.
        tipsView.setText(Html.fromHtml(text));

        // Every circle must be looked up here, before onResume first calls getMissingPackages.
        int len = progressViewIds.length;
        for (int i = 0; i < len; ++i) {
            progressViews[i] = (CircleProgressView) findViewById(progressViewIds[i]);
        }

        isLegacyInstaller = android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Returns the packageNames entries that are not installed, in array order, and repaints every
     * circle as a side effect. Installed packages get a filled circle in the default colour and
     * are dropped from pendingPackages. Missing ones spin if pending and are greyed otherwise. For
     * example, with only the first two installed, the result holds the other four.
     */
    private List<String> getMissingPackages() {
        PackageManager packageManager = getPackageManager();
        Resources resources = getResources();
        List<String> packages = new ArrayList<String>();
        int len = progressViewIds.length;
        for (int i = 0; i < len; ++i) {
            if(isPackageInstalled(packageManager, packageNames[i])) {
                progressViews[i].setColor(resources.getColor(R.color.cpv_default_color));
                progressViews[i].setIndeterminate(false);
                progressViews[i].setFill(true);
                // Once a package shows as installed it is no longer pending, so later repaints
                // never spin its circle.
                pendingPackages.remove(packageNames[i]);
            } else {
                boolean isDownloading = pendingPackages.contains(packageNames[i]);
                updateProgressView(resources, progressViews[i], isDownloading);
                packages.add(packageNames[i]);
            }
        }

        return packages;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Checking again on every resume picks up packages the user installed from the downloaded
        // files while away from this screen.
        final List<String> packages = getMissingPackages();
        final Resources resources = getResources();

        final Button button = (Button) findViewById(R.id.btn_download_google);
        // The listener is replaced on each resume. With packages missing, the button keeps its
        // layout label and runs the download flow; with none missing, it switches to the reboot
        // action.
        if (!packages.isEmpty()) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Checked again at click time because the list from onResume may be stale. An
                    // empty result means everything was installed in the meantime, so the click
                    // does nothing.
                    List<String> packages = getMissingPackages();
                    if (packages.size() == 0) {
                        return;
                    }
                    // True only when the sole missing entry is the package named on the next line.
                    // A list of exactly that one name qualifies; that name plus any other does
                    // not.
                    boolean onlyWearPackageMissing = packages.size() == 1
                            && packages.contains("com.google.android.wearable.app");
                    boolean isSamsung = Build.MANUFACTURER.equals("samsung");
                    // If only that package is missing, downloads start at once on any version.
                    // Otherwise, below API 21, Samsung devices get a confirm dialog first and
                    // other devices download at once. On API 21 and up with other packages
                    // missing, a tips dialog is shown and its buttons only close it, so nothing is
                    // downloaded.
                    if (isLegacyInstaller || onlyWearPackageMissing) {
                        if (onlyWearPackageMissing) {
                            startDownloads(packages, button);
                        } else if (isSamsung) {
                            // The path is only substituted into the message text; nothing here
                            // reads or writes that folder.
                            String rootPath = android.os.Build.VERSION.SDK_INT > 18 ? "/system/priv-app/" : "/system/app/";
                            final ConfirmDialog dialog1 = new ConfirmDialog(AwDownloadActivity.this);
                            dialog1.setMessage(resources.getString(R.string.aw_wear_install_samsung_tips, rootPath));
                            dialog1.setButtonTexts(
                                    resources.getString(com.renralia.companion.R.string.aw_disable_cancel),
                                    resources.getString(com.renralia.companion.R.string.aw_disable_ok)
                            );
                            dialog1.setConfirmListener(new ConfirmDialog.ConfirmListener() {
                                @Override
                                public void onCancel() {
                                    dialog1.dismiss();
                                }

                                @Override
                                public void onSubmit() {
                                    dialog1.dismiss();
                                    // Downloads start only on confirm; cancel just closes the
                                    // dialog.
                                    startDownloads(packages, button);
                                }
                            });
                            dialog1.show();
                        } else {
                            startDownloads(packages, button);
                        }
                    } else {
                        final ConfirmDialog dialog = new ConfirmDialog(AwDownloadActivity.this);
                        dialog.setMessage(resources.getString(R.string.aw_wear_install_lollipop_tips));
                        dialog.setButtonTexts(
                                resources.getString(com.renralia.companion.R.string.aw_disable_cancel),
                                resources.getString(com.renralia.companion.R.string.aw_disable_ok)
                        );
                        dialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
                            @Override
                            public void onCancel() {
                                dialog.dismiss();
                            }

                            @Override
                            public void onSubmit() {
                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                    }
                }
            });
        } else {
            // startDownloads may have disabled the button earlier, so it is enabled again when it
            // becomes the reboot action.
            button.setEnabled(true);
            button.setText(R.string.reboot_wear);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Rebooting needs a live watch link. Without one, the user is offered the main
                    // screen instead.
                    if (isWearConnected()) {
                        showRebootDialog();
                    } else {
                        showNoConnectDialog();
                    }
                }
            });
        }
    }

    /**
     * First checks the unknown-sources setting: if it can be read and is not 1, a tips dialog is
     * shown, nothing is queued and the button stays enabled. Otherwise it queues one request per
     * package, marks them pending and saves their IDs. After the queueing attempt the button is
     * disabled, whether or not it threw.
     */
    private void startDownloads(final List<String> packages, Button button) {
        try {
            // A setting that does not exist throws SettingNotFoundException, which is treated as
            // installs being allowed.
            int installApps = Settings.Secure.getInt(getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS);
            if (installApps != 1) {
                final ConfirmDialog dialog1 = new ConfirmDialog(this);
                dialog1.setMessage(getResources().getString(R.string.aw_wear_install_apk_tips));
                dialog1.setButtonTexts(
                        getResources().getString(com.renralia.companion.R.string.aw_disable_cancel),
                        getResources().getString(com.renralia.companion.R.string.aw_disable_ok)
                );
                dialog1.setConfirmListener(new ConfirmDialog.ConfirmListener() {
                    @Override
                    public void onCancel() {
                        dialog1.dismiss();
                    }

                    @Override
                    public void onSubmit() {
                        dialog1.dismiss();
                    }
                });
                dialog1.show();
                return;
            }
        } catch (Settings.SettingNotFoundException e) {
            // setting not available: go on with the download
        }

        DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        SharedPreferences preferences = getSharedPreferences("hll_aw_download", MODE_PRIVATE);
        Set<String> downloadIds = new HashSet<String>();
        try {
            for (String name : packages) {
                // The path variant is chosen by isLegacyInstaller, and the file name is the
                // package name plus .apk.
                String url = "http://apk-mirror.example/googleapks/4/" + name + ".apk";
                if (!isLegacyInstaller) {
                    url = "http://apk-mirror.example/googleapks/5/" + name + ".apk";
                }
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                // Each file goes to a fixed folder in public external storage, named after its
                // package.
                request.setDestinationInExternalPublicDir("/googleapks", name + ".apk");
                long downloadId = downloadManager.enqueue(request);
                // IDs are stored as strings because a SharedPreferences string set can only hold
                // strings.
                downloadIds.add("" + downloadId);
            }
            // This runs only after every request was queued. If any enqueue throws, requests
            // queued before it stay queued, but no circles spin and no IDs are saved.
            markPending(packages);
            // Any ID set saved by an earlier run under this key is replaced, not merged.
            preferences.edit().putStringSet("download_key", downloadIds).apply();
        } catch (Exception e) {
            Toast.makeText(this, R.string.aw_wear_download_failed, Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
        button.setEnabled(false);
    }

    /**
     * Offers to go back to the main screen when no watch is connected; confirming also finishes
     * this activity.
     */
    protected void showNoConnectDialog() {
        final ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setMessage(getResources().getString(R.string.aw_wear_no_connect_alert_message));
        dialog.setButtonTexts(
                getResources().getString(com.renralia.companion.R.string.aw_wear_no_connect_cancel),
                getResources().getString(com.renralia.companion.R.string.aw_wear_no_connect_ok)
        );
        dialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onCancel() {
                dialog.dismiss();
            }

            @Override
            public void onSubmit() {
                dialog.dismiss();
                openMainActivity(AwDownloadActivity.this);
                finish();
            }
        });
        dialog.show();
    }

    /**
     * Shared with AwSuccessActivity. CLEAR_TOP returns to an existing MainActivity in the task and
     * closes the activities above it, rather than stacking a new instance.
     */
    public static void openMainActivity(Activity activity) {
        Intent intent = new Intent(activity, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        activity.startActivity(intent);
    }

    /**
     * Draws a missing package's circle unfilled at progress 100. When a download is pending it
     * uses the default colour and spins; otherwise it uses the disable colour and stays still.
     */
    private void updateProgressView(Resources resources, CircleProgressView progressView, boolean isDownloading) {
        progressView.setColor(resources.getColor(isDownloading ? R.color.cpv_default_color : R.color.cpv_disable_color));
        progressView.setFill(false);
        progressView.setProgress(100f);
        progressView.setIndeterminate(isDownloading);
        if (isDownloading) {
            progressView.startSpinning();
        }
    }

    /**
     * Replaces the pending set with exactly the given names and spins their circles. Names not in
     * packageNames are kept in the set but have no circle.
     */
    protected void markPending(List<String> packages) {
        pendingPackages.clear();
        pendingPackages.addAll(packages);
        int len = progressViewIds.length;
        for (int i = 0; i < len; ++i) {
            if (packages.contains(packageNames[i])) {
                updateProgressView(getResources(), progressViews[i], true);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Closing the dialog here avoids a leaked window. Cancelling with interrupt wakes a poll
        // that is still sleeping, so its onPostExecute never runs.
        pendingPackages.clear();
        hideProgress();
        if (rebootTask != null) {
            rebootTask.cancel(true);
        }
        super.onDestroy();
    }

    /**
     * Confirming shows a progress dialog and starts the reboot sequence; cancelling also closes
     * this screen.
     */
    protected void showRebootDialog() {
        final ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setMessage(getResources().getString(R.string.aw_wear_alert_message));
        dialog.setButtonTexts(
                getResources().getString(com.renralia.companion.R.string.aw_wear_alert_cancel),
                getResources().getString(com.renralia.companion.R.string.aw_wear_alert_ok)
        );
        dialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onCancel() {
                dialog.dismiss();
                finish();
            }

            @Override
            public void onSubmit() {
                dialog.dismiss();
                // This dialog stays up through startReboot; rebootWatch hides it five seconds
                // later.
                showProgress(R.string.aw_enableing_message);
                startReboot();
            }
        });
        dialog.show();
    }

    private boolean isWearConnected() {
        return WatchMessenger.getInstance().isConnected();
    }

    /**
     * Starts two things independently: the compat-mode change, whose callback ignores the result,
     * and a fixed five-second delay before rebootWatch. The restart is sent whatever the
     * compat-mode call reports.
     */
    private void startReboot() {
        PackageUpdateService.setCompatMode(true).setResultCallback(new ResultCallback() {
            @Override
            public void onResult(Result result) {
                handleResult((DataApi.DataResult) result);
            }

            public void handleResult(final DataApi.DataResult result) {
                // the reboot below runs regardless of the result
            }
        }, 4000L, TimeUnit.SECONDS);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                rebootWatch();
            }
        }, 5000L);
    }

    /**
     * Runs on the main thread through handler. It closes the progress dialog, sends the restart
     * message, and starts a fresh reconnect poll unless the activity is finishing.
     */
    protected void rebootWatch() {
        hideProgress();
        HllApiClient gac = WatchApiClient.getOrInit(getApplicationContext());
        Wearable.MessageApi.sendMessage(gac, "reboot", "/companion/request_restart", new byte[]{1});
        // Only one poll may run, so an earlier one is interrupted first and two tasks never both
        // open the success screen.
        if (rebootTask != null) {
            rebootTask.cancel(true);
        }
        if (isFinishing()) {
            // The restart is still sent once the screen is closed; only the polling is skipped.
            return;
        }
        rebootTask = new DownloadRebootTask();
        rebootTask.execute();
    }

    /**
     * Builds a new dialog every call without closing the previous one. Callers pair it with
     * hideProgress.
     */
    public void showProgress(int resId) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        CharSequence text = getString(resId);
        progressDialog.setMessage(text);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    public void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * An inner class, so it can reach the activity's dialog and methods. onPreExecute,
     * onPostExecute and onCancelled run on the main thread, and doInBackground runs on a worker
     * thread.
     */
    class DownloadRebootTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(R.string.aw_rebooting_message);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            hideProgress();
            // False only comes from an interrupted sleep; only a detected reconnect moves on to
            // the success screen.
            if (result) {
                onRebootComplete();
            }
        }

        /**
         * Runs instead of onPostExecute after a cancel, so the progress dialog still closes.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            hideProgress();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // poll until the watch is connected again
            try {
                while (true) {
                    Thread.sleep(15 * 1000L);
                    if (isWearConnected()) {
                        return true;
                    }
                }

            } catch (InterruptedException e) {
                e.printStackTrace();

                return false;
            }
        }
    }

    /**
     * Reached only after a reconnect is seen; the success screen replaces this one.
     */
    protected void onRebootComplete() {
        startActivity(new Intent(this, AwSuccessActivity.class));
        finish();
    }

    /**
     * An existence check only: getPackageInfo throws NameNotFoundException when the package is not
     * installed, and that becomes false.
     */
    public static boolean isPackageInstalled(PackageManager pm, String packageName) {
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
