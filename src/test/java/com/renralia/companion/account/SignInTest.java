/*
 * Walks the account flows from the home screen: sign-up, login, password reset, the profile entry
 * and detail screens, and logout. A fresh AccountServer and SmsGateway are started before each
 * test and stopped after it. account seeds the server alone, while signedIn also writes a matching
 * session into the local AccountStore. Screens are chained the way the app chains them: a tap
 * queues an intent on the application shadow, and open checks its class and builds the next
 * activity from that intent, so extras such as the phone carry over. Codes are read from the
 * gateway's outbox, and login waits on both a new server call and a changed tip.
 */
package com.renralia.companion.account;

import static com.renralia.companion.host.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.renralia.companion.CompanionApplication;
import com.renralia.companion.MainActivity;
import com.renralia.companion.R;
import com.renralia.companion.account.network.api.AccountInfo;
import com.renralia.companion.account.util.AccountConstant;
import com.renralia.companion.account.util.AccountStore;
import com.renralia.companion.account.util.PasswordHasher;
import com.renralia.companion.host.AppHost;
import com.renralia.companion.settings.DeviceSettings;
import com.renralia.standin.AccountServer;
import com.renralia.standin.SmsGateway;
import com.renralia.watch.WatchMessenger;
import com.renralia.wear.companion.setup.SetupActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Account part 2: entry, sign-up, login, password reset, the profile screens and logout, from the
 * app's start, each screen started with the intent its opener sends, against the account server and
 * SMS gateway stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * Every server account in these tests is keyed by this phone in the server's accounts map.
     */
    private static final String PHONE = "13800000001";
    private Application app;
    private AccountStore store;
    private AccountServer server;
    private SmsGateway gateway;

    @Before
    public void startApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        store = AccountStore.getInstance(app);
        server = new AccountServer();
        gateway = new SmsGateway();
    }

    @After
    public void stopServers() {
        server.stop();
        gateway.stop();
    }

    /** Asserts that the next screen started is of the class and starts it with that intent. */
    private <T extends Activity> T open(Class<T> type) {
        // Takes the oldest started intent not yet read, so each tap that starts a screen must be
        // matched by exactly one open or getNextStartedActivity, in order.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** An account on the server, with the profile fields given as name, value pairs. */
    private JSONObject account(String password, String... profile) {
        // Replaces any account already stored under PHONE, with the password stored as
        // PasswordHasher.hash. Profile entries are read in name, value pairs, so an odd count
        // would read past the array.
        JSONObject account = new JSONObject().fluentPut("accountId", "10001").fluentPut("phoneNumber", PHONE)
                .fluentPut("password", PasswordHasher.hash(password));
        for (int i = 0; i < profile.length; i += 2) {
            account.put(profile[i], profile[i + 1]);
        }
        server.accounts.put(PHONE, account);
        return account;
    }

    /** The account on the server and signed in on the phone, with the stored profile fields given. */
    private AccountInfo signedIn(String... profile) {
        account("secret1", profile);
        // Session s1 maps to PHONE on the server, and the store holds the same session id, account
        // id 10001 and phone, so the app starts out signed in.
        server.sessions.put("s1", PHONE);
        AccountInfo info = new AccountInfo();
        info.setAccountId("10001");
        info.setSessionId("s1");
        info.setPhoneNumber(PHONE);
        store.saveAccountInfo(info);
        return info;
    }

    /** Taps a login on the open screen and waits for its answer. */
    private void login(Activity screen, String phone, String password) {
        type(screen, R.id.phone_number, phone);
        type(screen, R.id.password, password);
        // Waits for a new server call and for the tip to leave its initial login prompt, so
        // whatever the answer was, success or error, has been shown.
        int calls = server.calls.size();
        screen.findViewById(R.id.login).performClick();
        waitFor("the login's answer", () -> server.calls.size() > calls && !text(screen, R.id.tips).equals(app.getString(R.string.tips_login)));
    }

    /** Taps acquire on the open screen and waits for the countdown; returns the code texted. */
    private String acquireCode(Activity screen) {
        Button acquire = (Button) screen.findViewById(R.id.acquire_captcha);
        acquire.performClick();
        // The "(60)" countdown and the disabled button show that the request went through. The
        // code is the newest text to PHONE with every non-digit removed, so "code 4821" gives
        // "4821".
        waitFor("the countdown", () -> acquire.getText().toString().equals(app.getString(R.string.retry_verify_code, "(60)")));
        assertFalse(acquire.isEnabled());
        String text = gateway.outbox.get(PHONE).get(gateway.outbox.get(PHONE).size() - 1);
        return text.replaceAll("\\D", "");
    }

    private void choose(int item) {
        // Taps an item in the list of the most recently shown dialog, which is how the avatar
        // source and gender are chosen.
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list);
        shadowOf(list).performItemClick(item);
    }

    @Test
    public void logoOpensAccountHomeWhoseSkipShowsOnce() {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.logo).performClick();
        Activity home = open(AccountHomeActivity.class);
        // The first visit shows the skip link and its arrow. Skipping returns to MainActivity with
        // exactly CLEAR_TOP and NEW_TASK and finishes the home screen.
        assertEquals(View.VISIBLE, home.findViewById(R.id.jump).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.jump_arrow).getVisibility());
        home.findViewById(R.id.jump).performClick();
        Intent back = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK, back.getFlags());
        assertTrue(home.isFinishing());

        main.findViewById(R.id.logo).performClick();
        // After a skip, the home screen hides the skip link; once signed in, the logo goes
        // straight to ProfileEntryActivity.
        assertEquals(View.GONE, open(AccountHomeActivity.class).findViewById(R.id.jump).getVisibility());
        signedIn();
        main.findViewById(R.id.logo).performClick();
        assertEquals(ProfileEntryActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signUpChecksTheTextedCodeAndCreatesTheAccount() {
        Robolectric.buildActivity(AccountHomeActivity.class).setup().get().findViewById(R.id.signup).performClick();
        SignupActivity signup = open(SignupActivity.class);
        type(signup, R.id.phone_number, PHONE);
        String code = acquireCode(signup);
        // The first text to PHONE is delivered as an SMS, and the receiver must fill the captcha
        // field with the same digits acquireCode read.
        app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[] {AccountTest.smsDeliver("10690000", gateway.outbox.get(PHONE).get(0))}));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(code, text(signup, R.id.captcha));
        signup.findViewById(R.id.accept_signup).performClick();
        waitFor("the checked code", signup::isFinishing);

        SignupCaptchaActivity password = open(SignupCaptchaActivity.class);
        int calls = server.calls.size();
        type(password, R.id.password, "abc12");
        type(password, R.id.confirm_password, "abc12");
        password.findViewById(R.id.reset).performClick();
        // A five-character password fails the 6 to 16 length rule, and mismatched passwords fail
        // next. Neither reaches the server, as the unchanged call count shows.
        assertEquals(app.getString(R.string.tips_password_length, 6, 16), text(password, R.id.tips));
        type(password, R.id.password, "secret1");
        type(password, R.id.confirm_password, "secret2");
        password.findViewById(R.id.reset).performClick();
        assertEquals(app.getString(R.string.tips_password_inconsistency), text(password, R.id.tips));
        assertEquals(calls, server.calls.size());

        type(password, R.id.confirm_password, "secret1");
        password.findViewById(R.id.reset).performClick();
        // Matching passwords create the account. The server keeps the hash, and the store's
        // account id and session must match the server's.
        waitFor("the session", () -> !store.getSessionId().isEmpty());
        JSONObject account = server.accounts.get(PHONE);
        assertEquals(PasswordHasher.hash("secret1"), account.getString("password"));
        assertEquals(account.getString("accountId"), store.getAccountId());
        assertEquals(PHONE, server.sessions.get(store.getSessionId()));
        assertEquals(ProfileEntryActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        SignupActivity again = Robolectric.buildActivity(SignupActivity.class).setup().get();
        again.findViewById(R.id.acquire_captcha).performClick();
        // Signing up the same number again is refused with a tip containing 登录. Its clickable span
        // opens LoginActivity with the phone as extra_phone.
        waitFor("the refusal", () -> text(again, R.id.tips).contains("登录"));
        Spanned tips = (Spanned) ((TextView) again.findViewById(R.id.tips)).getText();
        tips.getSpans(0, tips.length(), ClickableSpan.class)[0].onClick(again.findViewById(R.id.tips));
        Intent login = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(PHONE, login.getStringExtra("extra_phone"));
    }

    @Test
    public void loginStoresTheServersSessionAndOpensTheNextStep() {
        account("secret1");
        AccountInfo loggedOut = new AccountInfo();
        loggedOut.setPhoneNumber(PHONE);
        store.saveAccountInfo(loggedOut);
        Robolectric.buildActivity(AccountHomeActivity.class).setup().get().findViewById(R.id.login).performClick();
        LoginActivity screen = open(LoginActivity.class);
        // The login screen is prefilled with the stored phone.
        assertEquals(PHONE, text(screen, R.id.phone_number));

        login(screen, PHONE, "wrong1");
        // A wrong password shows the server's message and leaves no session stored.
        assertEquals("手机号或密码错误", text(screen, R.id.tips));
        assertEquals("", store.getSessionId());
        int calls = server.calls.size();
        // This number is rejected on the phone with the invalid-number tip, before any server
        // call.
        type(screen, R.id.phone_number, "2380000000");
        type(screen, R.id.password, "secret1");
        screen.findViewById(R.id.login).performClick();
        assertEquals(app.getString(R.string.tips_invalid_phone_number), text(screen, R.id.tips));
        assertEquals(calls, server.calls.size());

        login(screen, PHONE, "secret1");
        assertEquals("10001", store.getAccountId());
        assertEquals(PHONE, server.sessions.get(store.getSessionId()));
        // With no profile fields on the server, the next step is ProfileEntryActivity. Once
        // nickname, birthday, height and weight are set, the next login goes to SetupActivity with
        // pair_new_device true.
        assertEquals(ProfileEntryActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        account("secret1", "nickName", "Ann", "birthday", "1990.1.5", "height", "172", "weight", "60");
        login(Robolectric.buildActivity(LoginActivity.class).setup().get(), PHONE, "secret1");
        Intent setup = shadowOf(app).getNextStartedActivity();
        assertEquals(SetupActivity.class.getName(), setup.getComponent().getClassName());
        assertTrue(setup.getBooleanExtra("pair_new_device", false));
    }

    @Test
    public void resetPasswordByTextedCodeReplacesTheOldOne() {
        account("secret1");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.phone_number, PHONE);
        login.findViewById(R.id.reset_password).performClick();
        ResetPwdCaptchaActivity captcha = open(ResetPwdCaptchaActivity.class);
        // Here the code read from the outbox is typed in, not delivered as an SMS.
        type(captcha, R.id.captcha, acquireCode(captcha));
        captcha.findViewById(R.id.btn_ok).performClick();
        waitFor("the checked code", captcha::isFinishing);

        ResetPasswordActivity reset = open(ResetPasswordActivity.class);
        type(reset, R.id.password, "newpass1");
        type(reset, R.id.confirm_password, "newpass1");
        reset.findViewById(R.id.reset).performClick();
        waitFor("the reset", reset::isFinishing);
        Intent back = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), back.getComponent().getClassName());
        // The reset finishes its screen and returns to login with the phone in extra_phone. After
        // that the old password gets no session and the new one does.
        assertEquals(PHONE, back.getStringExtra("extra_phone"));

        LoginActivity again = Robolectric.buildActivity(LoginActivity.class, back).setup().get();
        login(again, PHONE, "secret1");
        assertEquals("", store.getSessionId());
        login(again, PHONE, "newpass1");
        assertEquals(PHONE, server.sessions.get(store.getSessionId()));
    }

    @Test
    public void profileEntryShowsTheAccountUploadsTheAvatarAndOpensWechatSport() {
        signedIn();
        ActivityController<ProfileEntryActivity> controller = Robolectric.buildActivity(ProfileEntryActivity.class,
                new Intent(app, ProfileEntryActivity.class)).setup();
        ProfileEntryActivity entry = controller.get();
        // With no nickname the row shows "ID: " and the account id. After a nickname and a Didi
        // phone are saved, a restart and resume must show them instead.
        assertEquals("ID: 10001", text(entry, R.id.account_id));
        assertEquals(app.getString(R.string.unbind), text(entry, R.id.didi_id));
        AccountInfo named = store.getAccountInfo();
        named.setNickName("Ann");
        store.saveAccountInfo(named);
        DeviceSettings.saveDidiPhone(app, "13900000002");
        controller.pause().stop().restart().resume();
        assertEquals("Ann", text(entry, R.id.account_id));
        assertEquals("13900000002", text(entry, R.id.didi_id));

        entry.findViewById(R.id.avatar).performClick();
        // Item 1 of the avatar dialog asks for an image with request code 100. Returning a content
        // Uri starts a crop with 102, and the crop's "data" bitmap is then uploaded, with its URL
        // saved on the server and in the store.
        choose(1);
        ShadowActivity.IntentForResult pick = shadowOf(entry).getNextStartedActivityForResult();
        assertEquals(100, pick.requestCode);
        shadowOf(entry).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        ShadowActivity.IntentForResult crop = shadowOf(entry).getNextStartedActivityForResult();
        assertEquals(102, crop.requestCode);
        shadowOf(entry).receiveResult(crop.intent, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888)));
        waitFor("the profile update", () -> server.accounts.get(PHONE).containsKey("headUrl"));
        String url = "http://account.companion.example/images/1.jpg";
        assertEquals(url, server.accounts.get(PHONE).getString("headUrl"));
        assertEquals(url, store.getHeadUrl());
        // The uploaded bytes are kept by the server under the URL's path.
        assertTrue(server.images.get("/images/1.jpg").length > 0);

        entry.findViewById(R.id.ll_wechat_sport).performClick();
        // The WeChat Sport row toasts until the watch is connected, then opens the bind screen.
        assertEquals(app.getString(R.string.connect_wear_first), ShadowToast.getTextOfLatestToast());
        AppHost.pairWatch(app);
        waitFor("the watch", () -> WatchMessenger.getInstance().isConnected());
        entry.findViewById(R.id.ll_wechat_sport).performClick();
        assertEquals(BindWechatSportActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** Drags the wheel by whole ticks, slowly enough not to fling. */
    private static void drag(View wheel, int ticks) {
        // X moves left from 500 by ticks times the tick spacing. The second MOVE repeats the last
        // position so the finger rests before UP, and with events a second apart the release speed
        // is zero, so the wheel does not fling. In the detail test, 12 ticks give 172.
        float spacing = wheel.getResources().getDimension(R.dimen.wheel_picker_tick_spacing);
        long start = SystemClock.uptimeMillis();
        float y = wheel.getHeight() / 2f;
        float[] xs = {500, 500 - ticks * spacing, 500 - ticks * spacing};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            MotionEvent event = MotionEvent.obtain(start, start + i * 1000, actions[i], xs[Math.min(i, 2)], y, 0);
            wheel.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    @Test
    public void profileEditMadeBeforeTheServersCopyArrivesIsSent() {
        signedIn("nickName", "Ann");
        List<String> finished = new CopyOnWriteArrayList<>();
        // Records the URL of every finished request so the test can tell when the account_info
        // copy has arrived.
        CompanionApplication.getInstance().requestQueue.addRequestFinishedListener(request -> finished.add(request.getUrl()));
        // The activity is only created here, and the nickname is typed before the screen starts;
        // the server's copy, still Ann, comes back after that.
        ActivityController<ProfileDetailActivity> controller = Robolectric.buildActivity(ProfileDetailActivity.class).create();
        ProfileDetailActivity detail = controller.get();
        type(detail, R.id.nickname, "Bea");
        controller.start().resume().visible();
        waitFor("the server's copy", () -> finished.stream().anyMatch(url -> url.contains("account_info")));
        detail.onBackPressed();
        waitFor("the profile update", () -> server.calls.contains("profile"));
        // The edit made first is what goes up on leaving, not the server's Ann.
        assertEquals("Bea", server.accounts.get(PHONE).getString("nickName"));
    }

    @Test
    public void profileDetailSendsAllEditsInOneUpdateWhenLeft() {
        signedIn("nickName", "Ann");
        AccountInfo stored = store.getAccountInfo();
        stored.setCompany("Old Co");
        store.saveAccountInfo(stored);
        server.addPlace("Central Park", "1 Park Road", "");
        ProfileEntryActivity entry = Robolectric.buildActivity(ProfileEntryActivity.class).setup().get();
        entry.findViewById(R.id.ll_info).performClick();
        ProfileDetailActivity detail = open(ProfileDetailActivity.class);
        // The screen shows the server's nickname and still shows the locally stored company. The
        // store itself now holds the server's copy, which has no company.
        waitFor("the server's copy", () -> text(detail, R.id.nickname).equals("Ann"));
        assertEquals("Old Co", text(detail, R.id.company));
        assertNull(store.getAccountInfo().getCompany());

        type(detail, R.id.nickname, "Bea");
        detail.findViewById(R.id.ll_gender).performClick();
        choose(1);
        // Item 1 of the gender dialog shows as 女 and is sent as FEMALE's ordinal.
        assertEquals("女", text(detail, R.id.gender));
        detail.findViewById(R.id.ll_birthday).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The picker's months are zero-based, so month 0, day 5 shows as 1990.1.5: one-based and
        // unpadded.
        date.updateDate(1990, 0, 5);
        date.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1990.1.5", text(detail, R.id.birthday));

        detail.findViewById(R.id.ll_height).performClick();
        ShadowActivity.IntentForResult height = shadowOf(detail).getNextStartedActivityForResult();
        Activity chooser = Robolectric.buildActivity(ChooseHeightActivity.class, height.intent).setup().get();
        drag(chooser.findViewById(R.id.tunewheel), 12);
        chooser.findViewById(R.id.save).performClick();
        // The chooser's result code and intent are handed back to the detail screen by hand, as
        // its result callback would receive them.
        shadowOf(detail).receiveResult(height.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        assertEquals("172cm", text(detail, R.id.height));

        detail.findViewById(R.id.ll_home).performClick();
        ShadowActivity.IntentForResult home = shadowOf(detail).getNextStartedActivityForResult();
        Activity places = Robolectric.buildActivity(PoiListActivity.class, home.intent).setup().get();
        type(places, R.id.name, "Park");
        ListView list = (ListView) places.findViewById(R.id.poi);
        waitFor("the places", () -> list.getAdapter().getCount() > 0);
        shadowOf(list).performItemClick(0);
        // The place is handed back the same way, and its address becomes the home field.
        shadowOf(detail).receiveResult(home.intent, shadowOf(places).getResultCode(), shadowOf(places).getResultIntent());

        int calls = server.calls.size();
        detail.onBackPressed();
        waitFor("the profile update", () -> server.calls.contains("profile"));
        JSONObject account = server.accounts.get(PHONE);
        assertEquals("Bea", account.getString("nickName"));
        assertEquals(AccountConstant.Sex.FEMALE.ordinal(), account.getIntValue("sex"));
        assertEquals("1990.1.5", account.getString("birthday"));
        assertEquals("172", account.getString("height"));
        assertEquals("1 Park Road", account.getString("home"));
        // All edits go up in a single profile call on leaving. Then the store is updated, and
        // ACTION_ACCOUNT_CHANGED is the last broadcast.
        assertEquals(calls + 1, server.calls.size());
        waitFor("the account saved", () -> "1 Park Road".equals(store.getAccountInfo().getHome()));
        assertEquals("Bea", store.getNickName());
        assertEquals(AccountConstant.ACTION_ACCOUNT_CHANGED, shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1).getAction());

        int updated = server.calls.size();
        ProfileDetailActivity unchanged = Robolectric.buildActivity(ProfileDetailActivity.class).setup().get();
        // A fresh screen fetches account_info once. Leaving it with no edits and idling a second
        // adds no further call.
        waitFor("the server's copy", () -> server.calls.size() == updated + 1);
        unchanged.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("[account_info]", server.calls.subList(updated, server.calls.size()).toString());
    }

    @Test
    public void logoutEndsTheSessionAndKeepsOnlyThePhone() {
        signedIn();
        ProfileDetailActivity detail = Robolectric.buildActivity(ProfileDetailActivity.class).setup().get();
        detail.findViewById(R.id.logout).performClick();
        // Logging out removes the server's session and clears the local session and account id,
        // keeping only the phone. It then broadcasts the change, finishes the screen and opens
        // AccountHomeActivity.
        waitFor("the logout", () -> store.getSessionId().isEmpty());
        assertTrue(server.sessions.isEmpty());
        assertEquals(PHONE, store.getPhone());
        assertEquals("", store.getAccountId());
        assertEquals(AccountConstant.ACTION_ACCOUNT_CHANGED, shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1).getAction());
        assertTrue(detail.isFinishing());
        assertEquals(AccountHomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
