/*
 * Binds the paired watch to WeChat Sport and forwards step counts to the backend. Tapping bind
 * checks for a stored watch MAC and an installed WeChat, then shows a pulsing three-dot indicator.
 * It then requests a device id and ticket for the MAC, stores both in AccountStore and opens the
 * WeChat profile page with the ticket. Step syncing is static, so it works without this screen:
 * requestSyncSteps messages the watch on "/health/sync_step_to_wechat", StepSyncHandler passes a
 * step count from that path to syncSteps, and syncSteps posts it for the stored device id. Leaving
 * the screen sends one such request.
 */
package com.renralia.companion.account;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.renralia.companion.CompanionApplication;
import com.renralia.companion.R;
import com.renralia.companion.account.network.CallbackRequest;
import com.renralia.companion.account.network.RequestDispatcher;
import com.renralia.companion.account.network.api.ResponseBean;
import com.renralia.companion.account.network.api.WechatSportAuthorizeRequestBean;
import com.renralia.companion.account.network.api.WechatSportAuthorizeResponseBean;
import com.renralia.companion.account.network.api.WechatSportSendStepsRequestBean;
import com.renralia.companion.account.util.AccountStore;
import com.renralia.companion.base.BaseActivity;
import com.renralia.companion.settings.DeviceSettings;
import com.renralia.companion.share.WeChatShareUtil;
import com.renralia.watch.WatchMessenger;
import com.tencent.mm.sdk.modelbiz.JumpToBizProfile;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 绑定微信运动设备
 */
public class BindWechatSportActivity extends BaseActivity implements View.OnClickListener {

    private AccountStore accountManager;

    private LinearLayout loadingLayout;
    private ImageView[] loadingImages = new ImageView[3];
    /**
     * Drives the loading dots. Each message lights one image and schedules the next one 500 ms
     * later, so the cycle keeps itself going until onDestroy removes message 1.
     */
    private Handler animationHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 1:
                    // arg1 wraps through %3: 0 lights the first dot, 1 the second, 2 the third,
                    // and 3 maps back to the first. Since position + 1 is sent, arg1 never exceeds
                    // 3.
                    int position = msg.arg1 % 3;
                    for (int i = 0; i < loadingImages.length; i++) {
                        loadingImages[i].setAlpha(i == position ? 1.0F : 0.5F);
                    }
                    animationHandler.sendMessageDelayed(Message.obtain(animationHandler, 1, position + 1, 0), 500);
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wechat_sport);
        if (getActionBar() != null) {
            getActionBar().setTitle(R.string.title_wechat_sport);
        }

        accountManager = AccountStore.getInstance(this);

        findViewById(R.id.bind).setOnClickListener(this);

        loadingLayout = (LinearLayout) findViewById(R.id.loading);
        loadingImages[0] = (ImageView) findViewById(R.id.loading1);
        loadingImages[1] = (ImageView) findViewById(R.id.loading2);
        loadingImages[2] = (ImageView) findViewById(R.id.loading3);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Resets the indicator on each start; hideLoading only changes the layout's visibility.
        hideLoading();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Stops the dot cycle so that no delayed message outlives the activity, then asks the
        // watch for steps. requestSyncSteps does nothing unless a WeChat device id is stored, for
        // example right after binding.
        animationHandler.removeMessages(1);
        requestSyncSteps();
        super.onDestroy();
    }

    private void showLoading() {
        loadingLayout.setVisibility(View.VISIBLE);
        // Starts the cycle with arg1 0, which lights the first dot immediately.
        Message.obtain(animationHandler, 1, 0, 0).sendToTarget();
    }

    private void hideLoading() {
        loadingLayout.setVisibility(View.GONE);
    }

    private void bindWechat() {
        // Binding needs both a paired watch MAC and WeChat. If either is missing, a toast is shown
        // and nothing is sent.
        final String mac = DeviceSettings.getWatchMac(this);
        if (TextUtils.isEmpty(mac)) {
            Toast.makeText(this, R.string.connect_wear_first, Toast.LENGTH_SHORT).show();
            return;
        }

        final WeChatShareUtil weChatShareUtil = new WeChatShareUtil(this);
        if (!weChatShareUtil.isWeChatInstalled()) {
            Toast.makeText(this, R.string.wechat_client_not_install, Toast.LENGTH_SHORT).show();
            return;
        }

        showLoading();

        WechatSportAuthorizeRequestBean requestBean = new WechatSportAuthorizeRequestBean();
        // Colons are removed, so "AA:BB:CC:DD:EE:FF" is sent as "AABBCCDDEEFF".
        requestBean.setMac(mac.replaceAll(":", ""));
        RequestDispatcher.send(this, requestBean, new CallbackRequest.ResponseCallback<WechatSportAuthorizeResponseBean>() {
            @Override
            public void onSuccess(WechatSportAuthorizeResponseBean response, boolean lastResponse) {
                // The device id and ticket are saved before the jump; syncSteps later reads the
                // device id to decide whether to post steps.
                if (response != null && response.getDeviceInfo() != null) {
                    String deviceId = response.getDeviceInfo().getDeviceId();
                    String ticket = response.getDeviceInfo().getTicket();
                    accountManager.setWechatDeviceId(deviceId);
                    accountManager.setWechatTicket(ticket);

                    jumpToWechatProfile(ticket);
                }

                // The callback may run more than once per request. Only the call flagged
                // lastResponse hides the indicator, and only that call shows the network error
                // toast.
                if (lastResponse) {
                    hideLoading();
                }
            }

            @Override
            public void onError(VolleyError error, boolean lastResponse) {
                if (lastResponse) {
                    Toast.makeText(BindWechatSportActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                    hideLoading();
                }
            }
        });
    }

    private void jumpToWechatProfile(String extMsg) {
        // Opens the WeChat profile page through the WeChat SDK and passes the binding ticket as
        // extMsg. The app is registered just before the request is sent.
        JumpToBizProfile.Req req = new JumpToBizProfile.Req();
        req.toUserName = "gh_000000000000";
        req.profileType = 1;
        req.extMsg = extMsg;

        IWXAPI iwxapi = WXAPIFactory.createWXAPI(getApplicationContext(), "YOUR_WECHAT_APP_ID", false);
        iwxapi.registerApp("YOUR_WECHAT_APP_ID");
        iwxapi.sendReq(req);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bind:
                bindWechat();
                break;

            default:
                break;
        }
    }

    /**
     * Posts a step count for the stored WeChat device id; with no device id, it returns without
     * making a request.
     */
    public static void syncSteps(Context context, final int steps) {
        final AccountStore store = AccountStore.getInstance(context);
        String deviceId = store.getWechatDeviceId();
        if (TextUtils.isEmpty(deviceId)) {
            return;
        }

        WechatSportSendStepsRequestBean requestBean = new WechatSportSendStepsRequestBean();
        requestBean.setDeviceId(deviceId);
        // Steps are sent as a string, so 8432 becomes "8432", together with the app's versionCode.
        requestBean.setSteps(String.valueOf(steps));
        requestBean.setVersion(getAppVersion(context));
        RequestDispatcher.send(null, requestBean, new CallbackRequest.ResponseCallback<ResponseBean>() {
            @Override
            public void onSuccess(ResponseBean response, boolean lastResponse) {
                // Success records the count as synced. Error code 1 clears the stored device id,
                // so later syncSteps and requestSyncSteps calls do nothing until binding is done
                // again. Network errors are ignored.
                if (response.isSuccess()) {
                    store.setSyncedSteps(steps);
                }
                else if (response.getErrorCode() == 1) {
                    AccountStore.getInstance(CompanionApplication.getAppContext()).setWechatDeviceId("");
                }
            }

            @Override
            public void onError(VolleyError error, boolean lastResponse) {
                // ignore
            }
        });
    }

    public static void requestSyncSteps() {
        String deviceId = AccountStore.getInstance(CompanionApplication.getAppContext()).getWechatDeviceId();
        if (!TextUtils.isEmpty(deviceId)) {
            // Sends an empty payload. This only asks the watch; the count reaches syncSteps
            // through StepSyncHandler when a message on this path arrives.
            WatchMessenger.getInstance().sendMessage("/health/sync_step_to_wechat", "");
        }
    }

    /**
     * Returns versionCode as a string, or "0" when the package cannot be found.
     */
    private static String getAppVersion(Context context) {
        String version = "0";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = String.valueOf(pInfo.versionCode);
        }
        catch (PackageManager.NameNotFoundException nameNotFoundException) {
            // ignore
        }
        return version;
    }
}
