/*
 * Runs the first step of sign-up. It collects a phone number, requests an SMS captcha of type
 * "register", checks the captcha with the server, and passes the phone and captcha to
 * SignupCaptchaActivity. A shared TextWatcher drives refreshState, which enables both the accept
 * and acquire buttons only for a number accepted by AccountUtils.isValidPhoneNumber. After a
 * successful captcha request, CountdownHandler delivers what-1 messages once a second to lock the
 * acquire button for 60 ticks, and an SmsReceiver fills the captcha field from incoming messages.
 * The phone is prefilled from AccountUtils.getPhoneNumber. When the server reports the number as
 * already registered, the login word in its message becomes a link to LoginActivity.
 */
package com.renralia.companion.account;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.renralia.companion.BrowserActivity;
import com.renralia.companion.R;
import com.renralia.companion.account.network.CallbackRequest;
import com.renralia.companion.account.network.RequestDispatcher;
import com.renralia.companion.account.network.api.GetCaptchaRequestBean;
import com.renralia.companion.account.network.api.ResponseBean;
import com.renralia.companion.account.network.api.SignupCheckCaptchaRequestBean;
import com.renralia.companion.account.util.AccountUtils;
import com.renralia.companion.base.BaseActivity;
import com.renralia.companion.receiver.SmsReceiver;

import java.lang.ref.WeakReference;

public class SignupActivity extends BaseActivity implements View.OnClickListener {

    private EditText phoneInput;
    private Button acquireCaptchaButton;
    private EditText captchaInput;
    private ImageButton phoneClearButton;
    private Button acceptButton;
    private TextView tips;

    /**
     * Created in loadSavedPhone, which onCreate always calls, so onDestroy can rely on it.
     */
    private CountdownHandler countdownHandler;
    private int countdown = 60;

    private SmsReceiver smsReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);
        initViews();

        loadSavedPhone();
    }

    private void initViews() {
        if (mActionBar != null) {
            mActionBar.setTitle(R.string.signup);
        }
        phoneInput = (EditText) findViewById(R.id.phone_number);
        acquireCaptchaButton = (Button) findViewById(R.id.acquire_captcha);
        captchaInput = (EditText) findViewById(R.id.captcha);
        phoneInput = (EditText) findViewById(R.id.phone_number);
        acceptButton = (Button) findViewById(R.id.accept_signup);
        tips = (TextView) findViewById(R.id.tips);
        // make the login link shown in the tips clickable
        tips.setMovementMethod(LinkMovementMethod.getInstance());

        phoneClearButton = (ImageButton) findViewById(R.id.phone_clear);

        acquireCaptchaButton.setOnClickListener(this);
        acceptButton.setOnClickListener(this);
        phoneClearButton.setOnClickListener(this);
        phoneInput.addTextChangedListener(textWatcher);
        captchaInput.addTextChangedListener(textWatcher);
        acceptButton.setEnabled(false);
        setAcquireEnabled(false);

        // The agreement and call views keep no fields; their clicks go through onClick like the
        // buttons.
        findViewById(R.id.user_agreement).setOnClickListener(this);

        findViewById(R.id.call).setOnClickListener(this);
    }

    /**
     * Reads a number saved by AccountUtils rather than an Intent extra. The countdown handler and
     * the SMS receiver are also created here, and onDestroy needs both.
     */
    private void loadSavedPhone() {
        String account = AccountUtils.getPhoneNumber(this);
        if (!TextUtils.isEmpty(account)) {
            phoneInput.setText(account);
            phoneInput.setSelection(account.length());
            // setText already ran refreshState through the watcher, which enables acquire only for
            // a valid number. This call then enables it for any saved non-empty number.
            setAcquireEnabled(true);
        } else {
            phoneClearButton.setVisibility(View.GONE);
        }
        acceptButton.setEnabled(false);

        countdownHandler = new CountdownHandler(SignupActivity.this);
        registerSmsReceiver();
    }

    private void setAcquireEnabled(boolean enabled) {
        if (enabled) {
            acquireCaptchaButton.setEnabled(true);
            acquireCaptchaButton.setBackgroundResource(R.color.primary_button_bg);
        } else {
            acquireCaptchaButton.setEnabled(false);
            acquireCaptchaButton.setBackgroundResource(R.color.secondary_button_pressed);
        }
    }

    private void registerSmsReceiver() {
        smsReceiver = new SmsReceiver();
        smsReceiver.setListener(new SmsReceiver.SmsListener() {
            @Override
            public void onSmsReceived(String message, String phone) {
                fillCaptchaFromSms(message);
            }
        });
        registerReceiver(smsReceiver, SmsReceiver.createFilter());
    }

    private void fillCaptchaFromSms(String message) {
        String captcha = AccountUtils.parseCaptcha(message);
        // A null parse leaves the field as typed; a parsed captcha replaces it and runs
        // refreshState through the watcher.
        if (captcha != null && captchaInput != null) {
            captchaInput.setText(captcha);
            captchaInput.setSelection(captcha.length());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.phone_clear:
                phoneInput.setText("");
                phoneClearButton.setVisibility(View.GONE);
                break;
            case R.id.acquire_captcha:
                requestCaptcha();
                break;
            case R.id.accept_signup:
                submitSignup();
                break;
            case R.id.user_agreement:
                openAgreement();
                break;
            case R.id.call:
                // Uri.fromParts builds a tel: URI from the number. ACTION_DIAL only opens the
                // dialer with it filled in and does not place the call.
                String number = getResources().getString(R.string.fitwear_service_number);
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null));
                startActivity(intent);
                break;
        }
    }

    private void refreshState() {
        tips.setText("");
        // Stricter than a non-empty check: accept needs a valid phone format and a captcha
        // accepted by isValidCaptcha.
        if (AccountUtils.isValidPhoneNumber(phoneInput.getText().toString())
                && AccountUtils.isValidCaptcha(captchaInput.getText().toString())) {
            acceptButton.setEnabled(true);
        } else {
            acceptButton.setEnabled(false);
        }

        phoneClearButton.setVisibility(TextUtils.isEmpty(phoneInput.getText()) ? View.GONE : View.VISIBLE);
        // Acquire also follows the phone's validity, so a half-typed number keeps it disabled.
        setAcquireEnabled(AccountUtils.isValidPhoneNumber(phoneInput.getText().toString()));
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
     * Static and holding only a WeakReference, so queued delayed ticks do not keep the activity
     * strongly reachable. Only what 1 is acted on.
     */
    private static class CountdownHandler extends Handler {

        WeakReference<SignupActivity> activityRef;

        public CountdownHandler(SignupActivity activity) {
            activityRef = new WeakReference<SignupActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            SignupActivity activity = activityRef.get();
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
        // Trace: starting at 60, ticks show "(60)" down to "(1)" one second apart. The next tick
        // sees 0, restores the label and enables acquire, then sets the count back to 60 for the
        // next request.
        if (countdown > 0) {
            setAcquireEnabled(false);
            acquireCaptchaButton.setText(String.format(getResources().getString(R.string.retry_verify_code), "(" + countdown + ")"));
            countdown--;
            countdownHandler.sendEmptyMessageDelayed(1, 1000);
        } else {
            // Removes any other tick still queued, so a second chain cannot continue after the
            // reset.
            countdownHandler.removeMessages(1);
            setAcquireEnabled(true);
            acquireCaptchaButton.setText(R.string.acquire_verify_code);
            countdown = 60;
        }
    }

    private void openAgreement() {
        Intent intent = new Intent(this, BrowserActivity.class);
        intent.putExtra("url", "http://developer.vendor.example/agreement");
        startActivity(intent);
    }

    private void navigateToLogin() {
        // The login screen gets the number currently in the field, which may differ from the one
        // last requested. The extra is left out when the field is empty.
        finish();
        Intent intent = new Intent(this, LoginActivity.class);
        String account = phoneInput.getText().toString();
        if (!TextUtils.isEmpty(account)) {
            intent.putExtra("extra_phone", account);
        }
        startActivity(intent);
    }

    private void requestCaptcha() {
        // Kept in a local variable only; unlike the reset flow, no phone field is stored between
        // the request and submitSignup.
        String phone = phoneInput.getText().toString();
        if (!AccountUtils.isValidPhoneNumber(phone)) {
            tips.setText(R.string.tips_invalid_phone_number);
        } else {
            // Disabled before sending; the success branch leaves it disabled for the countdown,
            // and every other live branch re-enables it.
            setAcquireEnabled(false);
            GetCaptchaRequestBean request = new GetCaptchaRequestBean();
            request.setPhone(phone);
            request.setType("register");

            RequestDispatcher.send(SignupActivity.this, request, new CallbackRequest.ResponseCallback<ResponseBean>() {
                @Override
                public void onSuccess(ResponseBean response, boolean isAlive) {
                    if (isAlive) {
                        if (response.isSuccess()) {
                            countdownHandler.sendEmptyMessage(1);
                        } else {
                            setAcquireEnabled(true);
                            String msg = response.getErrorMsg();
                            // for an already registered phone, turn the login word in the message into a link
                            if (response.alreadySignUp() && msg.contains("登录")) {
                                // end is start plus the word's length, so the span covers exactly
                                // the first occurrence; later occurrences stay plain text.
                                int start = msg.indexOf("登录");
                                int end = start + "登录".length();
                                SpannableStringBuilder sb = new SpannableStringBuilder(msg);

                                sb.setSpan(new ClickableSpan() {
                                    @Override
                                    public void onClick(View widget) {
                                        navigateToLogin();
                                    }
                                }, start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                                // The span reacts to taps only because initViews gave tips a
                                // LinkMovementMethod; without it the text would show but do
                                // nothing.
                                tips.setText(sb);
                            } else {
                                tips.setText(response.getErrorMsg());
                            }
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

    private void submitSignup() {
        // Disabled during the request; every callback branch that runs with isAlive true
        // re-enables it, including success just before finish().
        acceptButton.setEnabled(false);

        // Captured as finals so the callback sends on exactly the values that were checked, even
        // if the fields change while the request is in flight.
        final String phone = phoneInput.getText().toString();
        final String captcha = captchaInput.getText().toString();

        SignupCheckCaptchaRequestBean request = new SignupCheckCaptchaRequestBean();
        request.setPhone(phone);
        request.setCaptcha(captcha);
        RequestDispatcher.send(SignupActivity.this, request, new CallbackRequest.ResponseCallback<ResponseBean>() {
            @Override
            public void onSuccess(ResponseBean response, boolean isAlive) {
                if (isAlive) {
                    acceptButton.setEnabled(true);
                    if (response.isSuccess()) {
                        finish();
                        // Passes on the phone and captcha the server has just accepted, not the
                        // current field contents.
                        navigateToSignupCaptcha(phone, captcha);
                    } else {
                        acceptButton.setEnabled(true);
                        tips.setText(response.getErrorMsg());
                    }
                }
            }

            @Override
            public void onError(VolleyError error, boolean isAlive) {
                if (isAlive) {
                    acceptButton.setEnabled(true);
                    tips.setText(error.getMessage());
                }
            }
        });
    }

    private void navigateToSignupCaptcha(String phone, String captcha) {
        Intent intent = new Intent(this, SignupCaptchaActivity.class);
        intent.putExtra("extra_phone", phone);
        intent.putExtra("extra_captcha", captcha);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops any pending tick and unregisters the receiver registered in loadSavedPhone; both
        // objects always exist once onCreate has run.
        countdownHandler.removeMessages(1);
        unregisterReceiver(smsReceiver);
    }
}
