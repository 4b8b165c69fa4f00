/*
 * Runs the phone-and-password login screen. It prefills the phone field and keeps the login button
 * and the two clear buttons in step with the field contents through one shared text watcher. On
 * login it checks the phone format, sends the phone, the hashed password and the device id through
 * RequestDispatcher, and waits for a completed callback. On success it saves the account info,
 * closes itself and opens either profile entry or device setup. Reset-password and sign-up are
 * reached through the same onClick dispatcher.
 */
package com.renralia.companion.account;

import android.content.Intent;
import android.os.Bundle;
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
import com.renralia.companion.account.network.api.AccountInfo;
import com.renralia.companion.account.network.api.LoginRequestBean;
import com.renralia.companion.account.network.api.LoginResponseBean;
import com.renralia.companion.account.util.AccountStore;
import com.renralia.companion.account.util.AccountUtils;
import com.renralia.companion.account.util.PasswordHasher;
import com.renralia.companion.base.BaseActivity;
import com.renralia.companion.settings.DeviceSettings;
import com.renralia.wear.companion.setup.SetupActivity;
import com.renralia.speech.util.DeviceIdUtil;

public class LoginActivity extends BaseActivity implements View.OnClickListener {
    private EditText phoneEditText;
    private EditText passwordEditText;
    private Button loginButton;
    private TextView tipsText;
    private ImageButton phoneClearButton;
    private ImageButton passwordClearButton;
    /**
     * Shared by both fields. Every change reruns updateButtonStates, including programmatic
     * setText calls from initData, fillPhoneFromIntent and the clear buttons, so button state
     * never needs updating by hand after a prefill.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            updateButtonStates();
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        initViews();
        initData();
    }

    /**
     * A re-delivered intent can carry a new phone. setIntent makes later getIntent calls see it
     * instead of the launching intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // Runs the same fill as at creation: a non-empty extra replaces the phone, and the
        // password is cleared so an old entry is not reused.
        fillPhoneFromIntent(intent);
    }

    /**
     * The watchers are attached here, before initData runs, so prefilled text already passes
     * through updateButtonStates. Both clear buttons start hidden because both fields are still
     * empty.
     */
    private void initViews() {
        if (mActionBar != null) {
            mActionBar.setTitle(R.string.login);
        }
        phoneEditText = (EditText) findViewById(R.id.phone_number);
        passwordEditText = (EditText) findViewById(R.id.password);
        loginButton = (Button) findViewById(R.id.login);
        tipsText = (TextView) findViewById(R.id.tips);
        phoneClearButton = (ImageButton) findViewById(R.id.phone_clear);
        passwordClearButton = (ImageButton) findViewById(R.id.password_clear);
        loginButton.setOnClickListener(this);
        phoneClearButton.setOnClickListener(this);
        passwordClearButton.setOnClickListener(this);
        findViewById(R.id.reset_password).setOnClickListener(this);
        findViewById(R.id.sign_up).setOnClickListener(this);

        phoneEditText.addTextChangedListener(textWatcher);
        passwordEditText.addTextChangedListener(textWatcher);

        phoneClearButton.setVisibility(View.GONE);
        passwordClearButton.setVisibility(View.GONE);
    }

    /**
     * Fills the phone in order of precedence. The stored account phone comes first, then a
     * non-empty "extra_phone" replaces it. The device's own number is read only if both left the
     * field empty. For example, with no stored phone and no extra, the field stays empty and the
     * local number is used if the device reports one.
     */
    private void initData() {
        AccountStore accountStore = AccountStore.getInstance(this);
        String previousCompanion = accountStore.getPhone();
        phoneEditText.setText(previousCompanion);
        fillPhoneFromIntent(getIntent());
        // Puts the cursor after any prefilled digits so typing continues at the end.
        phoneEditText.setSelection(phoneEditText.getText().length());
        // On a fresh screen the password field is empty, so login starts disabled. The watcher
        // enables it once both fields hold text.
        loginButton.setEnabled(false);
        if (!TextUtils.isEmpty(phoneEditText.getText())) {
            phoneClearButton.setVisibility(View.VISIBLE);
        } else {
            String tempPhone = AccountUtils.getLocalPhoneNumber(this);
            if (!TextUtils.isEmpty(tempPhone)) {
                phoneEditText.setText(tempPhone);
                phoneEditText.setSelection(tempPhone.length());
                phoneClearButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * A null intent changes nothing. Otherwise the password is cleared even when the extra is
     * absent or empty.
     */
    private void fillPhoneFromIntent(Intent intent) {
        if (intent != null) {
            String phone = intent.getStringExtra("extra_phone");
            if (!TextUtils.isEmpty(phone)) {
                phoneEditText.setText(phone);
            }
            passwordEditText.setText("");
        }
    }

    /**
     * Clears the tip line on every edit, so an earlier error or "logging in" message disappears as
     * soon as the user types.
     */
    private void updateButtonStates() {
        tipsText.setText("");
        // Login is allowed only when both fields are non-empty. This is why login() validates only
        // the phone format and not the password's presence.
        if (!TextUtils.isEmpty(phoneEditText.getText())
                && !TextUtils.isEmpty(passwordEditText.getText())) {
            loginButton.setEnabled(true);
        } else {
            loginButton.setEnabled(false);
        }
        if (!TextUtils.isEmpty(phoneEditText.getText())) {
            phoneClearButton.setVisibility(View.VISIBLE);
        } else {
            phoneClearButton.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(passwordEditText.getText())) {
            passwordClearButton.setVisibility(View.VISIBLE);
        } else {
            passwordClearButton.setVisibility(View.GONE);
        }
    }

    /**
     * Picks the screen after login: ProfileEntryActivity while DeviceSettings reports the profile
     * incomplete, otherwise SetupActivity with "pair_new_device" set to true.
     */
    private void navigateAfterLogin() {
        if (!DeviceSettings.isProfileComplete(this)) {
            Intent intent = new Intent(this, ProfileEntryActivity.class);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, SetupActivity.class);
            intent.putExtra("pair_new_device", true);
            startActivity(intent);
        }
    }

    private void login() {
        // Stops before any request when the phone fails AccountUtils validation. The button stays
        // enabled so the user can correct it.
        if (!AccountUtils.isValidPhoneNumber(phoneEditText.getText().toString())) {
            tipsText.setText(R.string.tips_invalid_phone_number);
            return;
        }
        tipsText.setText(R.string.tips_login);
        // Disabled while the request is pending to prevent duplicate submissions. Only a completed
        // success or error callback enables it again.
        loginButton.setEnabled(false);
        LoginRequestBean loginRequestBean = new LoginRequestBean();
        loginRequestBean.setPhone(phoneEditText.getText().toString());
        // The raw password is not sent. PasswordHasher.hash output goes into the request instead.
        loginRequestBean.setPassword(PasswordHasher.hash(passwordEditText.getText().toString()));
        loginRequestBean.setDeviceId(DeviceIdUtil.getDeviceId(this));

        RequestDispatcher.send(this, loginRequestBean,
                new CallbackRequest.ResponseCallback<LoginResponseBean>() {
                    @Override
                    public void onSuccess(LoginResponseBean responseBean, boolean completed) {
                        // Callbacks with completed false are ignored entirely, so the button stays
                        // disabled and the "logging in" tip stays shown until a completed callback
                        // arrives.
                        if (completed) {
                            loginButton.setEnabled(true);
                            if (responseBean.isSuccess()) {
                                // The account is built from the server result plus the phone as it
                                // reads in the field when the response arrives.
                                AccountStore.getInstance(getApplicationContext()).saveAccountInfo(
                                        AccountInfo.parseFrom(responseBean.getResult(),
                                                phoneEditText.getText().toString()));
                                // Closes the login screen before starting the next one, so it is
                                // not left underneath. The tip is cleared afterwards.
                                finish();
                                navigateAfterLogin();
                                tipsText.setText("");
                            } else {
                                // A completed but unsuccessful response shows the server's own
                                // error text in the tip line.
                                tipsText.setText(responseBean.getErrorMsg());
                            }
                        }
                    }

                    @Override
                    public void onError(VolleyError volleyError, boolean completed) {
                        if (completed) {
                            loginButton.setEnabled(true);
                            tipsText.setText(getResources().getString(R.string.network_error));
                        }
                    }
                });
    }

    /**
     * Carries the typed phone to the reset screen under the same "extra_phone" key this activity
     * reads, and only when the field is non-empty.
     */
    private void goResetPassword() {
        Intent intent = new Intent(this, ResetPwdCaptchaActivity.class);
        if (!TextUtils.isEmpty(phoneEditText.getText())) {
            intent.putExtra("extra_phone", phoneEditText.getText().toString());
        }
        startActivity(intent);
    }

    private void goSignUp() {
        Intent intent = new Intent(this, SignupActivity.class);
        startActivity(intent);
    }

    /**
     * Clicks from every registered view are routed here by id. Each clear button empties its
     * field, hides itself and puts focus back on that field. The emptied field also triggers the
     * watcher.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login:
                login();
                break;
            case R.id.reset_password:
                goResetPassword();
                break;
            case R.id.sign_up:
                goSignUp();
                break;
            case R.id.phone_clear: {
                phoneEditText.setText("");
                phoneClearButton.setVisibility(View.GONE);
                phoneEditText.requestFocus();
                break;
            }
            case R.id.password_clear: {
                passwordEditText.setText("");
                passwordClearButton.setVisibility(View.GONE);
                passwordEditText.requestFocus();
                break;
            }
        }
    }
}
