/*
 * Exercises the account screens for WeChat Sport, Didi phone binding, place search and the height
 * and weight pickers. Each server class is started inside the test and stopped in a finally block,
 * so a failing assertion does not leave it running. The WeChat tests need a saved watch device in
 * DevicePref and the com.tencent.mm package installed before a bind reaches WechatPlatform.
 * bindWechatSport waits for the platform's device id before it reads the launched intent. The Didi
 * tests take their code from SmsGateway's outbox and feed it back as a received SMS built by
 * smsDeliver, which SignInTest also uses.
 */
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
import android.content.Context;
import android.net.ConnectivityManager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.renralia.android.wearable.AppKeyGen;
import com.renralia.companion.R;
import com.android.volley.VolleyError;
import com.renralia.companion.account.network.CallbackRequest;
import com.renralia.companion.account.network.RequestDispatcher;
import com.renralia.companion.account.network.api.AccountInfo;
import com.renralia.companion.account.network.api.PoiListRequestBean;
import com.renralia.companion.account.network.api.PoiListResponseBean;
import com.renralia.companion.account.util.AccountStore;
import com.renralia.companion.host.AppHost;
import com.renralia.companion.settings.DeviceSettings;
import com.renralia.standin.AccountServer;
import com.renralia.standin.DidiServer;
import com.renralia.standin.SmsGateway;
import com.renralia.standin.WatchStandIn;
import com.renralia.standin.WechatPlatform;
import com.renralia.watch.WatchMessenger;
import com.renralia.wear.companion.setup.DevicePref;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The account screens of part 1 (WeChat Sport, Didi binding, place search, height and weight),
 * from the app's start, with the stand-in servers and, where the watch takes part, the watch
 * stand-in paired.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * The colon form is what BluetoothAdapter.getRemoteDevice takes; WechatPlatform receives the
     * same address upper-case without colons, as AABBCCDDEE02.
     */
    private static final String WATCH_ADDRESS = "AA:BB:CC:DD:EE:02";
    private Application app;

    @Before
    public void startApp() {
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Registers an installed package with the shadow package manager so the screens' WeChat client
     * check passes; without it a bind stops at the not-installed toast.
     */
    private void installWeChat() {
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        shadowOf(app.getPackageManager()).installPackage(wechat);
    }

    /** Taps bind on the open screen; returns the intent that opened WeChat. */
    private Intent bindWechatSport(ActivityController<BindWechatSportActivity> screen) {
        screen.get().findViewById(R.id.bind).performClick();
        // The started intent is read only after the stored WeChat device id turns non-empty,
        // because the tests expect WeChat to be opened after the platform has answered.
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
            // The watch is connected but no device is saved in DevicePref yet, and that alone
            // produces the connect-first toast.
            assertEquals(app.getString(R.string.connect_wear_first), ShadowToast.getTextOfLatestToast());
            new DevicePref(app).saveDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(WATCH_ADDRESS));
            screen.get().findViewById(R.id.bind).performClick();
            // With a device saved, the next check is for the WeChat client; it fails before any
            // request goes out, so the platform has seen no MAC.
            assertEquals(app.getString(R.string.wechat_client_not_install), ShadowToast.getTextOfLatestToast());
            assertTrue(platform.macs.isEmpty());

            installWeChat();
            Intent opened = bindWechatSport(screen);
            assertEquals("[AABBCCDDEE02]", platform.macs.toString());
            assertEquals(platform.devices.get("AABBCCDDEE02"), AccountStore.getInstance(app).getWechatDeviceId());
            assertEquals("com.tencent.mm", opened.getPackage());
            assertEquals("gh_000000000000", opened.getStringExtra("toUserName"));
            assertEquals(1, opened.getIntExtra("profileType", 0));
            // extMsg must carry the ticket the bind stored in the "account" shared preferences
            // under key_wechat_ticket.
            assertEquals(app.getSharedPreferences("account", 0).getString("key_wechat_ticket", null), opened.getStringExtra("extMsg"));

            // Tearing the screen down sends the watch a message with an empty body on the
            // step-sync path.
            screen.pause().stop().destroy();
            waitFor("the step request", () -> watch.lastMessage("/health/sync_step_to_wechat") != null);
            assertEquals(0, watch.lastMessage("/health/sync_step_to_wechat").getData().length);
        } finally {
            platform.stop();
        }
    }

    @Test
    public void theProfileRowShowsBoundAfterABind() throws Exception {
        WechatPlatform platform = new WechatPlatform();
        try {
            AccountInfo account = new AccountInfo();
            account.setAccountId("10001");
            AccountStore.getInstance(app).saveAccountInfo(account);
            AppHost.pairWatch(app);
            waitFor("the watch", () -> WatchMessenger.getInstance().isConnected());
            new DevicePref(app).saveDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(WATCH_ADDRESS));
            installWeChat();
            ActivityController<ProfileEntryActivity> profile = Robolectric.buildActivity(ProfileEntryActivity.class,
                    new Intent(app, ProfileEntryActivity.class)).setup();
            TextView row = (TextView) profile.get().findViewById(R.id.wechat_id);
            // Before a bind the row shows the unbind label. The profile is paused and stopped
            // while the bind screen runs, and its restart and resume must bring up the bound
            // label.
            assertEquals(app.getString(R.string.unbind), row.getText().toString());

            profile.get().findViewById(R.id.ll_wechat_sport).performClick();
            // The bind screen is started with the exact intent the profile row launched, so any
            // extras the row sets carry over.
            ActivityController<BindWechatSportActivity> bind = Robolectric.buildActivity(BindWechatSportActivity.class,
                    shadowOf(app).getNextStartedActivity()).setup();
            profile.pause().stop();
            bindWechatSport(bind);
            bind.pause().stop().destroy();
            profile.restart().resume();
            assertEquals(app.getString(R.string.binded), row.getText().toString());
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

            // The watch sends steps as a decimal string. The platform records them under the
            // stored device id, together with the app's versionCode as "version".
            watch.sendMessage(app.getPackageName(), signature, "/health/sync_step_to_wechat", "8042".getBytes());
            waitFor("the steps", () -> platform.steps.containsKey(deviceId));
            assertEquals("8042", platform.steps.get(deviceId).getString("steps"));
            int versionCode = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
            assertEquals(String.valueOf(versionCode), platform.steps.get(deviceId).getString("version"));

            // The platform never issued this device id. After this upload the stored id is
            // cleared, and the steps map still holds only the first entry.
            AccountStore.getInstance(app).setWechatDeviceId("wx_never_issued");
            watch.sendMessage(app.getPackageName(), signature, "/health/sync_step_to_wechat", "100".getBytes());
            waitFor("the device id cleared", () -> AccountStore.getInstance(app).getWechatDeviceId().isEmpty());
            assertEquals(1, platform.steps.size());
        } finally {
            platform.stop();
        }
    }

    /** A UCS-2 SMS-DELIVER PDU, with no service centre, from a national number. */
    static byte[] smsDeliver(String from, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // A zero-length service-centre address, followed by the first octet of a deliver message.
        pdu.write(0);
        pdu.write(0x04);
        // The address length counts digits, not octets, so "10690000" gives 8.
        pdu.write(from.length());
        pdu.write(0x81);
        // Digits are packed two per octet with each pair swapped, and an odd count is padded with
        // F. For example, "10690000" becomes 01 96 00 00 and "123" would become 21 F3.
        String digits = from.length() % 2 == 0 ? from : from + "F";
        for (int i = 0; i < digits.length(); i += 2) {
            pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        }
        // Protocol identifier 0, then data coding 0x08 for UCS-2, which matches the UTF-16BE body
        // below.
        pdu.write(0);
        pdu.write(0x08);
        // Seven octets of service-centre time stamp, which the layout requires before the user
        // data.
        byte[] stamp = {0x62, 0x21, 0x51, 0x01, 0, 0, 0};
        pdu.write(stamp, 0, stamp.length);
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        // The length byte is the UTF-16BE byte count, two per character, so a 20-character text
        // gives 40. ByteArrayOutputStream.write keeps only the low eight bits, so this holds for
        // texts of up to 127 characters.
        pdu.write(body.length);
        pdu.write(body, 0, body.length);
        return pdu.toByteArray();
    }

    /** Taps bind, delivers the gateway's text as an SMS and returns the code dialog, filled. */
    private Dialog bindAndReceiveCode(Activity screen, SmsGateway gateway, String phone) {
        // Counts the texts already sent to this phone so the new code is read by index. The outbox
        // list keeps growing, and the second call in the Didi test must get the fresh code, not
        // the first.
        int sent = gateway.outbox.containsKey(phone) ? gateway.outbox.get(phone).size() : 0;
        screen.findViewById(R.id.bind).performClick();
        waitFor("the text", () -> gateway.outbox.containsKey(phone) && gateway.outbox.get(phone).size() > sent);
        String text = gateway.outbox.get(phone).get(sent);
        // The code dialog is captured before the broadcast. Idling the main looper lets the SMS
        // receiver run and write into the dialog's captcha field.
        Dialog dialog = ShadowDialog.getLatestDialog();
        app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[] {smsDeliver("10690000", text)}));
        shadowOf(Looper.getMainLooper()).idle();
        // The first run of four digits in the gateway's text is taken as the code, and it must
        // equal what the receiver filled in.
        Matcher code = Pattern.compile("\\d{4}").matcher(text);
        assertTrue(text, code.find());
        assertEquals(code.group(), ((EditText) dialog.findViewById(R.id.captcha)).getText().toString());
        return dialog;
    }

    @Test
    public void didiBindingChecksTheTextedCodeAndUploadsThePhone() throws Exception {
        String phone = "13800138000";
        AccountInfo account = new AccountInfo();
        account.setPhoneNumber(phone);
        AccountStore.getInstance(app).saveAccountInfo(account);
        SmsGateway gateway = new SmsGateway();
        DidiServer didi = null;
        try {
            // The phone saved in the stored account is prefilled on the bind screen.
            Activity screen = Robolectric.buildActivity(DidiBindActivity.class).setup().get();
            assertEquals(phone, ((EditText) screen.findViewById(R.id.phone_number)).getText().toString());
            Dialog dialog = bindAndReceiveCode(screen, gateway, phone);
            EditText captcha = (EditText) dialog.findViewById(R.id.captcha);
            String code = captcha.getText().toString();
            // Types whichever of 1111 and 2222 differs from the real code, so the mismatch toast
            // is certain.
            captcha.setText(code.equals("1111") ? "2222" : "1111");
            dialog.findViewById(R.id.confirm).performClick();
            assertEquals(app.getString(R.string.tips_capthca_inconsistancy), ShadowToast.getTextOfLatestToast());

            captcha.setText(code);
            dialog.findViewById(R.id.confirm).performClick();
            // The code now matches, but no DidiServer is running yet, so the upload ends in the
            // network error toast and no phone is bound.
            waitFor("the upload error", () -> app.getString(R.string.net_status_error).equals(ShadowToast.getTextOfLatestToast()));
            assertNull(DeviceSettings.getBoundPhone(app));

            // Once a DidiServer is started, a fresh code is requested and confirmed;
            // bindAndReceiveCode reads it at the next outbox index.
            didi = new DidiServer();
            bindAndReceiveCode(screen, gateway, phone).findViewById(R.id.confirm).performClick();
            waitFor("the bound phone", () -> DeviceSettings.getBoundPhone(app) != null);
            assertEquals(phone, DeviceSettings.getBoundPhone(app));
            // The server received exactly one phone, the bound one. The app then opened
            // DidiBindInfoActivity, which is built from that intent and must show the phone.
            assertEquals("[" + phone + "]", didi.phones.values().toString());
            Intent info = shadowOf(screen).getNextStartedActivity();
            assertEquals(DidiBindInfoActivity.class.getName(), info.getComponent().getClassName());
            Activity infoScreen = Robolectric.buildActivity(DidiBindInfoActivity.class, info).setup().get();
            assertEquals(phone, ((TextView) infoScreen.findViewById(R.id.binded_phone)).getText().toString());
        } finally {
            gateway.stop();
            if (didi != null) {
                didi.stop();
            }
        }
    }

    @Test
    public void didiUnbindingClearsThePhoneAndModifyKeepsIt() {
        DeviceSettings.saveDidiPhone(app, "13800138000");
        Activity screen = Robolectric.buildActivity(DidiBindInfoActivity.class).setup().get();
        // Modify opens the bind screen but leaves the phone in DeviceSettings. Only confirming the
        // unbind dialog clears it, finishes this screen and opens the bind screen again.
        screen.findViewById(R.id.modify_phone).performClick();
        assertEquals(DidiBindActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertEquals("13800138000", DeviceSettings.getBoundPhone(app));

        screen.findViewById(R.id.cancel_bind).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_unbind_vip).performClick();
        assertNull(DeviceSettings.getBoundPhone(app));
        assertTrue(screen.isFinishing());
        assertEquals(DidiBindActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void placeSearchShowsTheServersMatchesAndReturnsTheChosenAddress() throws Exception {
        AccountServer server = new AccountServer();
        try {
            // Both places share a city, and only the first name contains "Park".
            server.addPlace("Central Park", "1 Park Road", "Beijing");
            server.addPlace("City Mall", "2 Mall Street", "Beijing");
            Activity screen = Robolectric.buildActivity(PoiListActivity.class,
                    new Intent(app, PoiListActivity.class).putExtra("extra_poi_type", 501)).setup().get();
            assertEquals(app.getString(R.string.title_company_poi), screen.getActionBar().getTitle());
            assertEquals(View.VISIBLE, screen.findViewById(R.id.empty_content).getVisibility());
            ListView list = (ListView) screen.findViewById(R.id.poi);

            ((EditText) screen.findViewById(R.id.name)).setText("Park");
            // Setting the text alone starts a search; the server records the query under "name",
            // and only one place matches.
            waitFor("the matches", () -> list.getAdapter().getCount() > 0);
            assertEquals("Park", server.searches.get(0).getString("name"));
            assertEquals(1, list.getAdapter().getCount());
            // populateItems creates the row views so the first child and its title can be
            // inspected.
            shadowOf(list).populateItems();
            TextView title = (TextView) list.getChildAt(0).findViewById(R.id.title);
            assertEquals("Central Park", title.getText().toString());
            // "Central " is eight characters, so the matched "Park" spans 8 to 12 and must carry
            // the cursor colour as a foreground span.
            ForegroundColorSpan[] spans = ((Spanned) title.getText()).getSpans(8, 12, ForegroundColorSpan.class);
            assertEquals(app.getColor(R.color.poi_edit_text_cursor), spans[0].getForegroundColor());

            ((EditText) screen.findViewById(R.id.name)).setText("");
            // Clearing the query shows the empty view again without a second search, since
            // searches.size() stays 1. The earlier match still answers the item click, with
            // RESULT_OK and its address.
            assertEquals(View.VISIBLE, screen.findViewById(R.id.empty_content).getVisibility());
            shadowOf(list).performItemClick(0);
            assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
            assertEquals("1 Park Road", shadowOf(screen).getResultIntent().getStringExtra("extra_poi_address"));
            assertEquals(1, server.searches.size());
        } finally {
            server.stop();
        }
    }

    @Test
    public void heightAndWeightPickersReturnTheValue() {
        // A given height comes back as the same string. With no extra the pickers return their
        // defaults: 160 for height and 50 for weight.
        Activity height = Robolectric.buildActivity(ChooseHeightActivity.class,
                new Intent(app, ChooseHeightActivity.class).putExtra("extra_height", "172")).setup().get();
        height.findViewById(R.id.save).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(height).getResultCode());
        assertEquals("172", shadowOf(height).getResultIntent().getStringExtra("extra_height"));
        Activity defaultHeight = Robolectric.buildActivity(ChooseHeightActivity.class).setup().get();
        defaultHeight.findViewById(R.id.save).performClick();
        assertEquals("160", shadowOf(defaultHeight).getResultIntent().getStringExtra("extra_height"));
        Activity weight = Robolectric.buildActivity(ChooseWeightActivity.class).setup().get();
        weight.findViewById(R.id.save).performClick();
        assertEquals("50", shadowOf(weight).getResultIntent().getStringExtra("extra_weight"));
    }

    @Test
    public void requestWithNoNetworkFailsAtOnceAndSendsNothing() throws Exception {
        AccountServer server = new AccountServer();
        try {
            // Removes the active network so the dispatcher sees none.
            shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
            PoiListRequestBean request = new PoiListRequestBean();
            request.setName("Park");
            String[] error = new String[1];
            // With no network the error callback has already run when send returns, which is why
            // error[0] is checked at once.
            RequestDispatcher.send(null, request, new CallbackRequest.ResponseCallback<PoiListResponseBean>() {
                @Override
                public void onSuccess(PoiListResponseBean result, boolean activityValid) {
                }

                @Override
                public void onError(VolleyError volleyError, boolean activityValid) {
                    error[0] = volleyError.getMessage();
                }
            });
            assertEquals(app.getString(R.string.tips_network_unavailable), error[0]);
            // Waits and idles the main looper so anything queued would have had time to reach the
            // server, which must still have recorded no searches.
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(server.searches.isEmpty());
        } finally {
            server.stop();
        }
    }
}
