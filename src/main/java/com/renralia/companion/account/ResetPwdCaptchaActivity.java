/*
 * Confirms a phone number with an SMS captcha as the first step of a password reset, then passes
 * that number to ResetPasswordActivity. Edits to the phone and captcha fields run refreshState. It
 * enables the acquire button for any non-empty phone, and enables OK when the captcha also passes
 * AccountUtils.isValidCaptcha. A successful captcha request stores the phone in a field and starts
 * a countdown: CountdownHandler delivers what-1 messages once a second to tickCountdown, which
 * locks the acquire button until the count runs out. An SmsReceiver registered at creation fills
 * the captcha field from incoming messages, and onDestroy stops the countdown and unregisters it.
 */
package com.renralia.companion.account;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.renralia.companion.R;
import com.renralia.companion.account.network.CallbackRequest;
import com.renralia.companion.account.network.RequestDispatcher;
import com.renralia.companion.account.network.api.CheckCaptchaRequestBean;
import com.renralia.companion.account.network.api.GetCaptchaRequestBean;
import com.renralia.companion.account.network.api.ResponseBean;
import com.renralia.companion.account.util.AccountUtils;
import com.renralia.companion.base.BaseActivity;
import com.renralia.companion.receiver.SmsReceiver;

import java.lang.ref.WeakReference;

public class ResetPwdCaptchaActivity extends BaseActivity implements View.OnClickListener {

    private EditText phoneInput;
    private Button acquireCaptchaButton;
    private EditText captchaInput;
    private Button okButton;
    private TextView tips;
    private ImageButton phoneClearButton;

    /**
     * Created in loadPhoneFromIntent, which runs on every onCreate regardless of the Intent, so
     * onDestroy can always call removeMessages on it.
     */
    private CountdownHandler countdownHandler;
    /**
     * Seconds left before another captcha may be requested; tickCountdown counts it down and sets
     * it back to 60 when it reaches 0.
     */
    private int countdown = 60;

    private SmsReceiver smsReceiver;
    /**
     * Assigned only by requestCaptcha once the number passes validation, so it is null until a
     * captcha has been requested.
     */
    private String phone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_pwd_captcha);
        initViews();

        loadPhoneFromIntent();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any queued tick so tickCountdown is not called after destruction. The handler's
        // WeakReference only covers the case where the activity has already been collected.
        countdownHandler.removeMessages(1);
        // Pairs with the registerReceiver call in registerSmsReceiver; each runs once per
        // instance.
        unregisterReceiver(smsReceiver);
    }

    private void initViews() {
        if (mActionBar != null) {
            mActionBar.setTitle(R.string.reset_password);
        }
        phoneInput = (EditText) findViewById(R.id.phone_number);
        acquireCaptchaButton = (Button) findViewById(R.id.acquire_captcha);
        captchaInput = (EditText) findViewById(R.id.captcha);
        okButton = (Button) findViewById(R.id.btn_ok);
        tips = (TextView) findViewById(R.id.tips);
        phoneClearButton = (ImageButton) findViewById(R.id.phone_clear);

        acquireCaptchaButton.setOnClickListener(this);
        okButton.setOnClickListener(this);
        phoneClearButton.setOnClickListener(this);
        phoneInput.addTextChangedListener(textWatcher);
        captchaInput.addTextChangedListener(textWatcher);

        okButton.setEnabled(false);

        // Both action buttons start disabled; loadPhoneFromIntent or refreshState enables them
        // from the field contents.
        setAcquireEnabled(false);
    }

    private void loadPhoneFromIntent() {
        Intent data = getIntent();
        if (data != null) {
            String account = data.getStringExtra("extra_phone");
            // The watcher added in initViews is already attached, so setText here also runs
            // refreshState. setSelection puts the cursor after the last character of the number.
            if (!TextUtils.isEmpty(account)) {
                phoneInput.setText(account);
                phoneInput.setSelection(account.length());
                setAcquireEnabled(true);
            } else {
                // With no number passed in, no text change occurs to run refreshState, so the
                // clear button is hidden directly.
                phoneClearButton.setVisibility(View.GONE);
            }
        }
        // The no-argument Handler constructor binds to the looper of the thread running onCreate,
        // so ticks are handled on the main thread and may touch the views.
        countdownHandler = new CountdownHandler(ResetPwdCaptchaActivity.this);

        registerSmsReceiver();
    }

    private void registerSmsReceiver() {
        smsReceiver = new SmsReceiver();
        smsReceiver.setListener(new SmsReceiver.SmsListener() {
            @Override
            public void onSmsReceived(String message, String phone) {
                // The sender argument is ignored; every message the receiver passes on is parsed
                // for a captcha.
                fillCaptchaFromSms(message);
            }
        });
        registerReceiver(smsReceiver, SmsReceiver.createFilter());
    }

    private void fillCaptchaFromSms(String message) {
        String captcha = AccountUtils.parseCaptcha(message);
        // If parseCaptcha returns null, the field keeps what the user typed. A parsed captcha
        // replaces the text, which fires the watcher and may enable OK.
        if (captcha != null && captchaInput != null) {
            captchaInput.setText(captcha);
            captchaInput.setSelection(captcha.length());
        }
    }

    /**
     * Pairs the enabled state with a background colour so a locked button also looks locked.
     */
    private void setAcquireEnabled(boolean enabled) {
        if (enabled) {
            acquireCaptchaButton.setEnabled(true);
            acquireCaptchaButton.setBackgroundResource(R.color.primary_button_bg);
        } else {
            acquireCaptchaButton.setEnabled(false);
            acquireCaptchaButton.setBackgroundResource(R.color.secondary_button_pressed);
        }
    }

    private void refreshState() {
        tips.setText("");

        // Any non-empty phone enables acquire; the number's format is checked only on click in
        // requestCaptcha.
        setAcquireEnabled(!TextUtils.isEmpty(phoneInput.getText()));

        if (!TextUtils.isEmpty(phoneInput.getText())) {
            phoneClearButton.setVisibility(View.VISIBLE);
        } else {
            phoneClearButton.setVisibility(View.GONE);
        }

        // OK needs a non-empty phone and a captcha accepted by isValidCaptcha; the phone's format
        // is not checked here.
        if (!TextUtils.isEmpty(phoneInput.getText()) && AccountUtils.isValidCaptcha(captchaInput.getText().toString())) {
            okButton.setEnabled(true);
        } else {
            okButton.setEnabled(false);
        }
    }

    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            refreshState();
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Static and holding only a WeakReference, so delayed messages in the queue do not keep the
     * activity strongly reachable. Messages other than what 1 are ignored.
     */
    private static class CountdownHandler extends Handler {

        WeakReference<ResetPwdCaptchaActivity> activityRef;

        public CountdownHandler(ResetPwdCaptchaActivity activity) {
            activityRef = new WeakReference<ResetPwdCaptchaActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Once the activity has been collected the message is simply dropped.
            ResetPwdCaptchaActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            switch (msg.what) {
                case 1:
                    activity.tickCountdown();
                    break;
            }
        }
    }

    // ticks once a second until the captcha may be requested again
    private void tickCountdown() {
        // Trace: the first tick sees 60, shows "(60)", stores 59 and schedules the next tick in
        // 1000 ms. Ticks show 60 down to 1, and the 61st tick sees 0 and restores the button,
        // about 60 seconds after the first.
        if (countdown > 0) {
            setAcquireEnabled(false);
            // The retry_verify_code resource is used as a format string and receives the "(n)"
            // text as its single argument.
            acquireCaptchaButton.setText(String.format(
                    getResources().getString(R.string.retry_verify_code),
                    "(" + countdown + ")"));
            countdown--;
            countdownHandler.sendEmptyMessageDelayed(1, 1000);
        } else {
            // Removes any other tick still queued, so no second chain keeps running after the
            // count is reset.
            countdownHandler.removeMessages(1);
            setAcquireEnabled(true);
            acquireCaptchaButton.setText(R.string.acquire_verify_code);
            countdown = 60;
        }
    }

    private void navigateToResetPassword() {
        Intent intent = new Intent(this, ResetPasswordActivity.class);
        intent.putExtra("extra_phone", this.phone);
        startActivity(intent);
    }

    private void requestCaptcha() {
        // On a format failure nothing is sent and the acquire button keeps its current state.
        if (!AccountUtils.isValidPhoneNumber(phoneInput.getText().toString())) {
            tips.setText(R.string.tips_invalid_phone_number);
        } else {
            setAcquireEnabled(false);
            GetCaptchaRequestBean request = new GetCaptchaRequestBean();
            // Stored only after validation passes, so a rejected number never replaces the one
            // verifyCaptcha sends.
            phone = phoneInput.getText().toString();
            request.setPhone(this.phone);
            // This screen sends the type "reset_pwd", while SignupActivity sends "register" for
            // the same request bean.
            request.setType("reset_pwd");

            RequestDispatcher.send(ResetPwdCaptchaActivity.this, request, new CallbackRequest.ResponseCallback<ResponseBean>() {
                @Override
                public void onSuccess(ResponseBean response, boolean isAlive) {
                    if (isAlive) {
                        if (response.isSuccess()) {
                            // Starts the countdown straight away; acquire stays disabled from the
                            // earlier setAcquireEnabled(false) until the final tick.
                            countdownHandler.sendEmptyMessage(1);
                        } else {
                            setAcquireEnabled(true);
                            tips.setText(response.getErrorMsg());
                        }
                    }
                }

                @Override
                public void onError(VolleyError error, boolean isAlive) {
                    if (isAlive) {
                        setAcquireEnabled(true);
                        tips.setText(error.getMessage());
                    }
                }
            });
        }
    }

    private void verifyCaptcha() {
        // Disabled during the request; every callback branch that runs with isAlive true
        // re-enables it, including success just before finish().
        okButton.setEnabled(false);
        CheckCaptchaRequestBean request = new CheckCaptchaRequestBean();
        // Sends the number stored by the last requestCaptcha call, not the current field text. The
        // next screen gets the same stored number.
        request.setPhone(this.phone);
        request.setCaptcha(captchaInput.getText().toString());

        RequestDispatcher.send(ResetPwdCaptchaActivity.this, request, new CallbackRequest.ResponseCallback<ResponseBean>() {
            @Override
            public void onSuccess(ResponseBean response, boolean isAlive) {
                if (isAlive) {
                    okButton.setEnabled(true);
                    if (response.isSuccess()) {
                        // finish() removes this screen, so going back from ResetPasswordActivity
                        // skips the captcha step.
                        finish();
                        navigateToResetPassword();
                    } else {
                        okButton.setEnabled(true);
                        tips.setText(response.getErrorMsg());
                    }
                }
            }

            @Override
            public void onError(VolleyError error, boolean isAlive) {
                if (isAlive) {
                    okButton.setEnabled(true);
                    tips.setText(error.getMessage());
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // setText("") fires the watcher, which also disables acquire and OK because the phone
            // is now empty.
            case R.id.phone_clear:
                phoneInput.setText("");
                phoneClearButton.setVisibility(View.GONE);
                break;
            case R.id.acquire_captcha:
                requestCaptcha();
                break;
            case R.id.btn_ok:
                verifyCaptcha();
                break;
        }
    }
}
