/*
 * Drives the phone-number flow that the watch starts on /phonenum/get_phone. The app shows a
 * confirm dialog, and the confirming tap starts PhoneNumInputDialog. Entering the 11-digit number
 * makes the TaxiServer issue a four-digit code and starts TaxiConfirmCodeActivity, whose result
 * goes back to the number screen, which then answers the watch. Answers are counted on
 * /phonenum/get_phone, so answer(n) depends on each reply being recorded in order. openDialog must
 * come first in the flows that use the number screen, because it builds that screen from the
 * intent the confirming tap started.
 */
package com.renralia.companion.taxi;

import static com.renralia.companion.host.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.StrictMode;
import android.widget.EditText;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.renralia.android.wearable.AppKeyGen;
import com.renralia.companion.R;
import com.renralia.companion.host.AppHost;
import com.renralia.standin.TaxiServer;
import com.renralia.standin.WatchStandIn;

import org.junit.After;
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

/**
 * The watch asks for the phone number, from the app's start: the confirm dialog, the number
 * screen, the server's SMS code caught from the SMS or typed, and the error paths.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneNumTest {
    /**
     * Eleven digits, the length at which OK has the server issue a code.
     */
    private static final String PHONE = "13800138000";
    private Application app;
    private WatchStandIn watch;
    private TaxiServer server;
    private String signature;

    @Before
    public void start() throws Exception {
        // The dialog sets a VM policy that dies on a leaked SQLite object: objects that earlier
        // apps in this JVM left are finalized first, as their processes would have ended.
        System.gc();
        System.runFinalization();
        app = RuntimeEnvironment.getApplication();
        server = new TaxiServer();
        watch = AppHost.pairWatch(app);
        signature = AppKeyGen.getAppKey(app, app.getPackageName()).signature;
    }

    @After
    public void stop() {
        server.stop();
        // Both policies are reset so that the policy set by the dialog does not carry into later
        // tests in the same JVM.
        StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX);
    }

    @Test
    public void numberIsSentAndConfirmedByTheSmsCode() {
        ActivityController<PhoneNumInputDialog> dialog = openDialog();
        // Seven typed digits already produce an answer: a partial one with isFinal false, carrying
        // the request's ssid and the digits so far.
        type(dialog.get(), R.id.password, "1380013");
        JSONObject partial = answer(1);
        assertEquals("s1", partial.getString("ssid"));
        assertEquals("1380013", partial.getString("phoneNum"));
        assertFalse(partial.getBooleanValue("isFinal"));

        Intent confirm = enterNumber(dialog);
        // The code screen is built from the exact intent the number screen started, as the system
        // would build it.
        ActivityController<TaxiConfirmCodeActivity> code = Robolectric.buildActivity(TaxiConfirmCodeActivity.class, confirm).setup();
        // The single PDU's text wraps the server's issued code in parentheses ahead of a fixed
        // suffix; the code screen has to pull the code out of that text, check it and finish.
        app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[] {smsDeliver("(" + server.codes.get(PHONE) + ")滴滴打车")}));
        waitFor("the code's check", () -> code.get().isFinishing());
        // Result 2 is what a correct code gives. Passing it back to the number screen as the
        // result of its request makes it send the final answer, which is counted after the partial
        // answers from typing.
        assertEquals(2, shadowOf(code.get()).getResultCode());
        shadowOf(dialog.get()).receiveResult(confirm, 2, new Intent());
        JSONObject result = answer(3);
        assertTrue(result.getBooleanValue("isFinal"));
        assertEquals(PHONE, result.getString("phoneNum"));
        dialog.destroy();
    }

    @Test
    public void wrongCodeCancelAndSecondRequestAreHandled() {
        ActivityController<PhoneNumInputDialog> dialog = openDialog();
        Intent confirm = enterNumber(dialog);
        // Result 3 is what a wrong code gives, as the last test shows. It raises a toast and keeps
        // the number screen open.
        shadowOf(dialog.get()).receiveResult(confirm, 3, null);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("短信验证失败"));
        assertFalse(dialog.get().isFinishing());

        // A second request arrives while the screen is open, then a cancel; the cancel closes the
        // number screen.
        send("/phonenum/get_phone", "{\"ssid\":\"s2\"}");
        send("/phonenum/cancel", "");
        waitFor("the dialog's close", () -> dialog.get().isFinishing());
        // openDialog reset the recorded dialogs, so null here means the second request opened no
        // new confirm dialog.
        assertNull(ShadowDialog.getLatestDialog());

        dialog.destroy();
        ActivityController<PhoneNumInputDialog> second = openDialog();
        // The cancel button answers with an empty phoneNum and isCancel true, then closes the
        // screen.
        second.get().findViewById(R.id.btn_cancel).performClick();
        JSONObject cancel = answer(2);
        assertEquals("", cancel.getString("phoneNum"));
        assertTrue(cancel.getBooleanValue("isCancel"));
        assertTrue(second.get().isFinishing());
        second.destroy();
        // The count is exact: any answer sent after the wrong-code result, beyond those from
        // typing and the cancel, would push it above 2.
        assertEquals("no final answer after the wrong code", 2, count());
    }

    @Test
    public void typedCodeNeedsFourCharactersAndAnIssuedCode() {
        // The screen is opened straight with the phone extra, so the server has issued no code for
        // that number.
        ActivityController<TaxiConfirmCodeActivity> code = Robolectric.buildActivity(TaxiConfirmCodeActivity.class,
                new Intent(app, TaxiConfirmCodeActivity.class).putExtra("phone", PHONE)).setup();
        // The confirm button is enabled only from four characters: three leave it off and four
        // turn it on.
        type(code.get(), R.id.edit_code, "123");
        assertFalse(code.get().findViewById(R.id.confirm_code_btn).isEnabled());
        type(code.get(), R.id.edit_code, "1234");
        assertTrue(code.get().findViewById(R.id.confirm_code_btn).isEnabled());
        // With no issued code to match, confirming gives result 3 and finishes the screen.
        code.get().findViewById(R.id.confirm_code_btn).performClick();
        assertEquals(3, shadowOf(code.get()).getResultCode());
        assertTrue(code.get().isFinishing());
    }

    /** The watch's request, confirmed on the phone, opens the number screen with its extras. */
    private ActivityController<PhoneNumInputDialog> openDialog() {
        send("/phonenum/get_phone", "{\"ssid\":\"s1\"}");
        // The confirm dialog is shown asynchronously, so the wait polls until the latest recorded
        // dialog is showing.
        waitFor("the confirm dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.confirm_ok).performClick();
        assertFalse(confirm.isShowing());
        // Clears the recorded dialogs so that later getLatestDialog calls see only dialogs opened
        // after this point.
        ShadowDialog.reset();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(PhoneNumInputDialog.class.getName(), intent.getComponent().getClassName());
        // The started intent must carry showing true and the watch's request JSON under "request".
        assertTrue(intent.getBooleanExtra("showing", false));
        assertEquals("s1", JSON.parseObject(intent.getStringExtra("request")).getString("ssid"));
        return Robolectric.buildActivity(PhoneNumInputDialog.class, intent).setup();
    }

    /** OK at 11 digits has the server issue a code, and opens the code screen. */
    private Intent enterNumber(ActivityController<PhoneNumInputDialog> dialog) {
        type(dialog.get(), R.id.password, PHONE);
        dialog.get().findViewById(R.id.btn_ok).performClick();
        // The tap must already have made the server issue a four-digit code for the number before
        // the code screen is started.
        assertTrue(server.codes.get(PHONE).matches("\\d{4}"));
        Intent confirm = shadowOf(dialog.get()).getNextStartedActivityForResult().intent;
        assertEquals(TaxiConfirmCodeActivity.class.getName(), confirm.getComponent().getClassName());
        assertEquals(PHONE, confirm.getStringExtra("phone"));
        return confirm;
    }

    /**
     * setText runs the view's text watchers, which is how the screens react to typed input in
     * these tests.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** An SMS-DELIVER PDU from 10690000 with the text in UCS-2. */
    private static byte[] smsDeliver(String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // The text is encoded as UTF-16BE, two bytes per character for the characters used here,
        // and its byte length goes into the last header byte.
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        // The cast keeps only the low 8 bits of the length, so the text must stay within 127
        // characters.
        byte[] head = {0x00, 0x04, 0x08, (byte) 0x81, 0x01, 0x06, 0x09, 0x00, 0x00, 0x08,
                0x62, 0x21, 0x51, 0x01, 0x00, 0x00, 0x00, (byte) body.length};
        pdu.write(head, 0, head.length);
        pdu.write(body, 0, body.length);
        return pdu.toByteArray();
    }

    /** The n-th answer to the watch. */
    private JSONObject answer(int n) {
        // Waits for at least n answers and returns the latest one.
        waitFor("the answer", () -> count() >= n);
        return JSON.parseObject(new String(watch.lastMessage("/phonenum/get_phone").getData()));
    }

    private int count() {
        return (int) watch.messages.stream().filter(m -> m.getPath().equals("/phonenum/get_phone")).count();
    }

    private void send(String path, String data) {
        // Each message is sent with the app's package name and signature, as a paired watch would
        // send it.
        watch.sendMessage(app.getPackageName(), signature, path, data.getBytes());
    }
}
