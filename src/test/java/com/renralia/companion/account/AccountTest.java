package com.renralia.companion.account;

import static com.renralia.companion.host.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.EditText;

import com.renralia.android.wearable.AppKeyGen;
import com.renralia.companion.R;
import com.renralia.companion.account.util.AccountStore;
import com.renralia.companion.host.AppHost;
import com.renralia.standin.WatchStandIn;
import com.renralia.standin.WechatPlatform;
import com.renralia.wear.companion.setup.DevicePref;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The account screens of part 1 (WeChat Sport, Didi binding, place search, height and weight),
 * from the app's start, with the stand-in servers and, where the watch takes part, the watch
 * stand-in paired.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private static final String WATCH_ADDRESS = "AA:BB:CC:DD:EE:02";
    private Application app;

    @Before
    public void startApp() {
        app = RuntimeEnvironment.getApplication();
    }

    private void installWeChat() {
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        shadowOf(app.getPackageManager()).installPackage(wechat);
    }

    /** Taps bind on the open screen; returns the intent that opened WeChat. */
    private Intent bindWechatSport(ActivityController<BindWechatSportActivity> screen) {
        screen.get().findViewById(R.id.bind).performClick();
        waitFor("the platform's answer", () -> !AccountStore.getInstance(app).getWechatDeviceId().isEmpty());
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void wechatSportBindingAsksThePlatformAndOpensWeChat() throws Exception {
        WechatPlatform platform = new WechatPlatform();
        try {
            WatchStandIn watch = AppHost.pairWatch(app);
            ActivityController<BindWechatSportActivity> screen = Robolectric.buildActivity(BindWechatSportActivity.class).setup();
            screen.get().findViewById(R.id.bind).performClick();
            assertEquals(app.getString(R.string.connect_wear_first), ShadowToast.getTextOfLatestToast());
            new DevicePref(app).saveDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(WATCH_ADDRESS));
            screen.get().findViewById(R.id.bind).performClick();
            assertEquals(app.getString(R.string.wechat_client_not_install), ShadowToast.getTextOfLatestToast());
            assertTrue(platform.macs.isEmpty());

            installWeChat();
            Intent opened = bindWechatSport(screen);
            assertEquals("[AABBCCDDEE02]", platform.macs.toString());
            assertEquals(platform.devices.get("AABBCCDDEE02"), AccountStore.getInstance(app).getWechatDeviceId());
            assertEquals("com.tencent.mm", opened.getPackage());
            assertEquals("gh_000000000000", opened.getStringExtra("toUserName"));
            assertEquals(1, opened.getIntExtra("profileType", 0));
            assertEquals(app.getSharedPreferences("account", 0).getString("key_wechat_ticket", null), opened.getStringExtra("extMsg"));

            screen.pause().stop().destroy();
            waitFor("the step request", () -> watch.lastMessage("/health/sync_step_to_wechat") != null);
            assertEquals(0, watch.lastMessage("/health/sync_step_to_wechat").getData().length);
        } finally {
            platform.stop();
        }
    }

    @Test
    public void watchStepsGoToThePlatformAndAnUnknownDeviceIsForgotten() throws Exception {
        WechatPlatform platform = new WechatPlatform();
        try {
            String signature = AppKeyGen.getAppKey(app, app.getPackageName()).signature;
            WatchStandIn watch = AppHost.pairWatch(app);
            new DevicePref(app).saveDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(WATCH_ADDRESS));
            installWeChat();
            bindWechatSport(Robolectric.buildActivity(BindWechatSportActivity.class).setup());
            String deviceId = AccountStore.getInstance(app).getWechatDeviceId();

            watch.sendMessage(app.getPackageName(), signature, "/health/sync_step_to_wechat", "8042".getBytes());
            waitFor("the steps", () -> platform.steps.containsKey(deviceId));
            assertEquals("8042", platform.steps.get(deviceId).getString("steps"));
            int versionCode = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
            assertEquals(String.valueOf(versionCode), platform.steps.get(deviceId).getString("version"));

            AccountStore.getInstance(app).setWechatDeviceId("wx_never_issued");
            watch.sendMessage(app.getPackageName(), signature, "/health/sync_step_to_wechat", "100".getBytes());
            waitFor("the device id cleared", () -> AccountStore.getInstance(app).getWechatDeviceId().isEmpty());
            assertEquals(1, platform.steps.size());
        } finally {
            platform.stop();
        }
    }
}
