/*
 * Dialog that collects an SMS verification code, checks it against an expected value, and then
 * posts the phone number with a device-derived user id to a server endpoint. While the dialog is
 * started, an SMS receiver is registered; its listener extracts a code from incoming messages and
 * fills the input. Typing or autofill drives the confirm button state through a text watcher.
 * Pressing confirm runs submitCaptcha, whose response or error callbacks dismiss the dialog, show
 * a toast and report to the optional CaptchaListener. The package-visible fields expectedCaptcha,
 * phone and listener are read only at submit time, so they must be set before the user confirms.
 */
package com.renralia.companion.account;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.renralia.companion.CompanionApplication;
import com.renralia.companion.R;
import com.renralia.companion.account.util.AccountUtils;
import com.renralia.companion.settings.DeviceSettings;
import com.renralia.companion.receiver.SmsReceiver;
import com.renralia.watch.common.ByteEncoder;
import com.renralia.watch.net.JsonRequest2;
import com.renralia.watch.support.DeviceInfo;

public class CaptchaDialog extends Dialog implements View.OnClickListener {
    private EditText captchaInput;
    private Button confirmButton;
    private SmsReceiver smsReceiver;
    /**
     * Compared with the typed text by String.equals, so while it is null every submission stops at
     * the mismatch toast.
     */
    String expectedCaptcha;
    String phone;
    CaptchaListener listener;

    public CaptchaDialog(Context context) {
        super(context);
        initView();
    }

    private void initView() {
        // The window feature has to be requested before setContentView, and the transparent
        // background lets the layout draw its own frame.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        setContentView(R.layout.dialog_didi_captcha);

        captchaInput = (EditText) findViewById(R.id.captcha);
        confirmButton = (Button) findViewById(R.id.confirm);
        confirmButton.setOnClickListener(this);
        // Starts disabled so an empty field cannot be submitted; updateConfirmState enables it
        // once the text passes AccountUtils.isValidCaptcha.
        confirmButton.setEnabled(false);
        captchaInput.addTextChangedListener(textWatcher);

        // The receiver is only created here; it is registered in onStart and unregistered in
        // onStop, so codes are picked up only while the dialog is shown.
        smsReceiver = new SmsReceiver();
        smsReceiver.setListener(new SmsReceiver.SmsListener() {
            @Override
            public void onSmsReceived(String sms, String phone) {
                String captcha = AccountUtils.extractCaptcha(sms);
                // Messages with no extractable code are ignored. setText fires the text watcher
                // first, and the explicit enable after it wins even if the extracted code would
                // fail isValidCaptcha; the cursor moves to the end so further typing appends.
                if (!TextUtils.isEmpty(captcha)) {
                    captchaInput.setText(captcha);
                    captchaInput.setSelection(captcha.length());
                    confirmButton.setEnabled(true);
                }
            }
        });
    }

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            updateConfirmState();
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    /**
     * Runs on every edit through the text watcher, so after a submit disables the button, only a
     * further edit can re-enable it.
     */
    private void updateConfirmState() {
        String captcha = captchaInput.getText().toString();
        if (AccountUtils.isValidCaptcha(captcha)) {
            confirmButton.setEnabled(true);
        } else {
            confirmButton.setEnabled(false);
        }
    }

    /**
     * Local check first: a mismatch with expectedCaptcha only shows a toast and sends nothing.
     * Otherwise it builds a JSON body of user_id and phone (the code itself is not sent), queues a
     * POST on the application's shared Volley queue, and leaves the dialog open until a callback
     * dismisses it.
     */
    private void submitCaptcha() {
        final Context context = getContext();
        String captcha = captchaInput.getText().toString();
        if (!captcha.equals(expectedCaptcha)) {
            Toast.makeText(context, R.string.tips_capthca_inconsistancy, Toast.LENGTH_SHORT).show();
            return;
        }

        String userId = DeviceInfo.getInstance().generateDeviceId(context);
        // Copied into a final local so the anonymous response listener can read it; the phone
        // saved on success is the one present at submit time.
        final String phone = this.phone;
        String url = "http://m.companion.example/route/one-box/public.taxi/api/extra/didi/phone_upload";
        JSONObject object = new JSONObject();
        object.put("user_id", userId);
        object.put("phone", phone);
        final String body = object.toJSONString();
        JsonRequest2 request = new JsonRequest2(Request.Method.POST, url, body,
                new Response.Listener<byte[]>() {

                    @Override
                    public void onResponse(byte[] resp) {
                        // Dismissed before parsing, so the dialog closes whatever the response
                        // holds.
                        CaptchaDialog.this.dismiss();
                        try {
                            // The raw bytes go through ByteEncoder.decode before being read as
                            // JSON. Only a status of exactly success stores the phone and reports
                            // onSuccess, and any other status reports onFailure. A decode or parse
                            // exception is caught, so neither listener method runs then.
                            resp = ByteEncoder.decode(resp);
                            JSONObject result = JSONObject.parseObject(new String(resp));
                            String status = result.getString("status");
                            if ("success".equals(status)) {
                                DeviceSettings.saveDidiPhone(context, phone);
                                Toast.makeText(context, context.getString(R.string.save_success), Toast.LENGTH_SHORT)
                                        .show();
                                if (listener != null) { listener.onSuccess();}
                            } else {
                                Toast.makeText(context,
                                        context.getString(R.string.net_status_error), Toast.LENGTH_SHORT).show();
                                if (listener != null) { listener.onFailure();}
                            }
                        } catch (Exception ignored) {

                        }

                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        CaptchaDialog.this.dismiss();
                        Toast.makeText(context,
                                context.getString(R.string.net_status_error), Toast.LENGTH_SHORT).show();
                        if (listener != null) { listener.onFailure();}
                    }

                });

        CompanionApplication application = (CompanionApplication) context.getApplicationContext();
        application.requestQueue.add(request);
        // Disabled right after queuing so a second tap cannot queue another request while the
        // first is in flight.
        confirmButton.setEnabled(false);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.confirm:
                submitCaptcha();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        getContext().registerReceiver(smsReceiver, SmsReceiver.createFilter());
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (smsReceiver != null) {
            getContext().unregisterReceiver(smsReceiver);
        }
    }

    /**
     * Called from the network callbacks after the dialog has been dismissed; every call site
     * checks for a null listener, so setting one is optional.
     */
    public interface CaptchaListener {
        void onSuccess();
        void onFailure();
    }
}
