/*
 * Confirms that setup worked, offers to launch the watch app, and lets the user turn the feature
 * off from the menu. Turning it off follows the same pattern as the download screen's reboot:
 * compat mode is cleared, and five seconds later rebootWatch sends the restart and starts a
 * reconnect poll. The compat-mode callback and a successful poll both go through
 * showDisableResult, which toasts and finishes. If the callback has already finished the activity
 * when rebootWatch runs, the restart is still sent but no poll starts.
 */
package com.renralia.companion;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.renralia.android.common.api.HllApiClient;
import com.renralia.android.common.api.Result;
import com.renralia.android.common.api.ResultCallback;
import com.renralia.android.wearable.DataApi;
import com.renralia.android.wearable.Wearable;
import com.renralia.companion.base.BaseActivity;
import com.renralia.companion.packagemanager.PackageUpdateService;
import com.renralia.companion.view.ConfirmDialog;
import com.renralia.watch.WatchMessenger;

import java.util.concurrent.TimeUnit;

public class AwSuccessActivity extends BaseActivity implements View.OnClickListener {

    /**
     * The newest progress dialog. showProgress overwrites it, and hideProgress closes only this
     * one.
     */
    private ProgressDialog progressDialog;

    /**
     * The current reconnect poll; it is cancelled before a replacement starts and in onDestroy.
     */
    private SuccessRebootTask rebootTask;

    /**
     * Bound to the main thread, so the delayed rebootWatch call runs there.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aw_success);
        getWindow().setBackgroundDrawableResource(R.color.window_dark_bg);
        findViewById(R.id.open_aw).setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        // Closing the dialog avoids a leaked window, and cancel(true) interrupts a poll that is
        // still sleeping.
        hideProgress();
        if (rebootTask != null) {
            rebootTask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.aw_success, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The disable item acts only while a watch is connected; otherwise it offers the main
        // screen.
        if (item.getItemId() == R.id.menu_aw_enabled) {
            if (isWearConnected()) {
                showDisableDialog();
            } else {
                showNoConnectDialog();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void showNoConnectDialog() {
        final ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setMessage(getResources().getString(R.string.aw_wear_no_connect_alert_message));
        dialog.setButtonTexts(
                getResources().getString(R.string.aw_wear_no_connect_cancel),
                getResources().getString(R.string.aw_wear_no_connect_ok));
        dialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onCancel() {
                dialog.dismiss();
            }

            @Override
            public void onSubmit() {
                dialog.dismiss();
                AwDownloadActivity.openMainActivity(AwSuccessActivity.this);
                finish();
            }
        });
        dialog.show();
    }

    private void showDisableDialog() {
        final ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setMessage(getResources().getString(R.string.aw_disable_message));
        dialog.setButtonTexts(
                getResources().getString(R.string.aw_disable_cancel),
                getResources().getString(R.string.aw_disable_ok));
        dialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onCancel() {

            }

            @Override
            public void onSubmit() {
                disableAw();
                dialog.dismiss();
            }
        });
        dialog.show();

    }

    /**
     * Shows progress, asks for compat mode off, and schedules rebootWatch five seconds later
     * without waiting for the reply. The reply's status only decides which toast appears.
     */
    protected void disableAw() {
        showProgress(R.string.aw_disableing_message);
        PackageUpdateService.setCompatMode(false).setResultCallback(new ResultCallback() {
            @Override
            public void onResult(Result result) {
                handleResult((DataApi.DataResult) result);
            }

            public void handleResult(final DataApi.DataResult result) {
                // Success or failure, showDisableResult finishes the activity, which in turn stops
                // rebootWatch from starting a poll.
                boolean success = result.getStatus().isSuccess();
                showDisableResult(success);
            }
        }, 5000L, TimeUnit.SECONDS);
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                rebootWatch();
            }
        }, 5000L);
    }

    /**
     * Same steps as in AwDownloadActivity. Here the isFinishing check matters because the disable
     * callback may already have finished the activity.
     */
    protected void rebootWatch() {
        hideProgress();
        HllApiClient gac = WatchApiClient.getOrInit(getApplicationContext());
        Wearable.MessageApi.sendMessage(gac, "reboot", "/companion/request_restart", new byte[]{1});
        if (rebootTask != null) {
            rebootTask.cancel(true);
        }
        if (isFinishing()) {
            // The restart is still sent once the screen is closed; only the polling is skipped.
            return;
        }
        rebootTask = new SuccessRebootTask();
        rebootTask.execute();
    }

    /**
     * Always closes the screen after the toast; it is reached from the disable callback and from a
     * successful poll.
     */
    protected void showDisableResult(boolean success) {
        Toast.makeText(this, success ? R.string.aw_disable_success : R.string.aw_disable_failed, Toast.LENGTH_SHORT).show();
        finish();
    }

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
     * Runs the same 15-second reconnect poll as the download screen, but a reconnect ends in the
     * disable result instead of a new screen.
     */
    class SuccessRebootTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(R.string.aw_rebooting_message);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            hideProgress();
            // A reconnect after the restart is reported as a successful disable.
            if (result) {
                showDisableResult(true);
            }
        }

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
                    // No upper bound: the loop ends only on reconnect or when cancel(true)
                    // interrupts the sleep.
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

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.open_aw:
                // Returns null when the package is not installed or has no launcher entry, and
                // then the click does nothing. Control falls into default, which only breaks.
                Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.google.android.wearable.app");
                if (launchIntent != null) {
                    startActivity(launchIntent);
                }
            default:
                break;
        }

    }

    private boolean isWearConnected() {
        return WatchMessenger.getInstance().isConnected();
    }
}
