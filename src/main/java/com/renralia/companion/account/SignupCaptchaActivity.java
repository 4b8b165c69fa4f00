/*
 * Final signup step: the user enters a password twice, then the phone and code passed in by the
 * previous screen are sent with the hashed password as a registration request. A successful
 * registration triggers a login with the same phone, the hashed password and the device id. The
 * login result decides whether the account is stored, and every login outcome ends in
 * navigateNext, which opens profile entry or hand selection. A shared text watcher keeps the clear
 * buttons and the submit button in step with both password fields.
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
import com.renralia.companion.HandChooseActivity;
import com.renralia.companion.R;
import com.renralia.companion.account.network.CallbackRequest;
import com.renralia.companion.account.network.RequestDispatcher;
import com.renralia.companion.account.network.api.AccountInfo;
import com.renralia.companion.account.network.api.LoginRequestBean;
import com.renralia.companion.account.network.api.LoginResponseBean;
import com.renralia.companion.account.network.api.RegisterRequestBean;
import com.renralia.companion.account.network.api.ResponseBean;
import com.renralia.companion.account.util.AccountStore;
import com.renralia.companion.account.util.AccountUtils;
import com.renralia.companion.account.util.PasswordHasher;
import com.renralia.companion.base.BaseActivity;
import com.renralia.companion.settings.DeviceSettings;
import com.renralia.speech.util.DeviceIdUtil;

public class SignupCaptchaActivity extends BaseActivity implements
        View.OnClickListener {
    private EditText passwordInput, confirmPasswordInput;
    private ImageButton passwordClearButton, confirmPasswordClearButton;
    private Button resetButton;
    private TextView tipsView;
    /**
     * Read from the launching intent's extra_phone and extra_captcha; they stay null if the extras
     * are missing and are sent as they are.
     */
    private String phone, captcha;
    /**
     * Kept in plain text between registration and login so login can hash it again; it is set only
     * after the local checks pass.
     */
    private String password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The reset-password layout is reused, so the submit button keeps the reset id while the
        // title is changed to signup.
        setContentView(R.layout.activity_reset_password);
        initViews();
        readIntent();
    }

    private void initViews() {
        if (mActionBar != null) {
            mActionBar.setTitle(R.string.signup);
        }

        passwordInput = (EditText) findViewById(R.id.password);
        confirmPasswordInput = (EditText) findViewById(R.id.confirm_password);
        resetButton = (Button) findViewById(R.id.reset);
        tipsView = (TextView) findViewById(R.id.tips);
        passwordClearButton = (ImageButton) findViewById(R.id.password_clear);
        confirmPasswordClearButton = (ImageButton) findViewById(R.id.confirm_password_clear);

        resetButton.setOnClickListener(this);
        // Disabled until both fields hold text; updateViews turns it on.
        resetButton.setEnabled(false);
        passwordClearButton.setOnClickListener(this);
        confirmPasswordClearButton.setOnClickListener(this);
        passwordInput.addTextChangedListener(textWatcher);
        confirmPasswordInput.addTextChangedListener(textWatcher);
    }

    private void readIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            phone = intent.getStringExtra("extra_phone");
            captcha = intent.getStringExtra("extra_captcha");
        }
    }

    private void updateViews() {
        // Any earlier error tip is cleared as soon as either field changes.
        tipsView.setText("");

        if (!TextUtils.isEmpty(passwordInput.getText())) {
            passwordClearButton.setVisibility(View.VISIBLE);
        } else {
            passwordClearButton.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(confirmPasswordInput.getText())) {
            confirmPasswordClearButton.setVisibility(View.VISIBLE);
        } else {
            confirmPasswordClearButton.setVisibility(View.GONE);
        }

        // Only emptiness is checked here; password rules and the match between the two fields are
        // checked on submit.
        if (!TextUtils.isEmpty(passwordInput.getText()) &&
                !TextUtils.isEmpty(confirmPasswordInput.getText())) {
            resetButton.setEnabled(true);
        } else {
            resetButton.setEnabled(false);
        }
    }

    private void submitRegister() {
        // Checks run in order: AccountUtils.checkPassword returns a message for an unacceptable
        // password or null, then the two fields must match exactly. Either failure only shows a
        // tip and leaves the button enabled.
        String error = AccountUtils.checkPassword(this,
                passwordInput.getText().toString());
        if (error != null) {
            tipsView.setText(error);
            return;
        }
        final String password = passwordInput.getText().toString();
        if (!password.equals(confirmPasswordInput.getText().toString())) {
            tipsView.setText(R.string.tips_password_inconsistency);
            return;
        }

        // Disabled before sending so repeated taps cannot register twice. Only the error callback
        // re-enables it here; after a rejected response it stays off until a text change runs
        // updateViews.
        resetButton.setEnabled(false);
        this.password = password;
        RegisterRequestBean request = new RegisterRequestBean();
        request.setPhone(phone);
        // Only the hashed password is placed in the request, while the code is sent unchanged.
        request.setPassword(PasswordHasher.hash(password));
        request.setCaptcha(captcha);
        RequestDispatcher.send(this, request, new CallbackRequest.ResponseCallback<ResponseBean>() {
            @Override
            public void onSuccess(ResponseBean response, boolean me) {
                // Nothing is done when the me flag is false; a successful response chains straight
                // into login, and a rejected one shows the server's error message.
                if (me) {
                    if (response.isSuccess()) {
                        login();
                    } else {
                        tipsView.setText(response.getErrorMsg());
                    }
                }
            }

            @Override
            public void onError(VolleyError err, boolean me) {
                if (me) {
                    resetButton.setEnabled(true);
                    tipsView.setText(err.getMessage());
                }
            }
        });
    }

    // Users without a completed profile go to the profile entry first
    private void navigateNext() {
        if (!DeviceSettings.isProfileCompleted(this)) {
            startActivity(new Intent(this, ProfileEntryActivity.class));
        } else {
            startActivity(new Intent(this, HandChooseActivity.class));
        }
    }

    private void login() {
        LoginRequestBean request = new LoginRequestBean();
        request.setPhone(phone);
        request.setPassword(PasswordHasher.hash(password));
        request.setDeviceId(DeviceIdUtil.getDeviceId(this));
        RequestDispatcher.send(this, request, new CallbackRequest.ResponseCallback<LoginResponseBean>() {
            @Override
            public void onSuccess(LoginResponseBean response, boolean me) {
                // On success the account parsed from the result, together with the phone, is saved
                // and this screen is finished before navigating. A failed login still navigates
                // but leaves this activity on the back stack.
                if (me) {
                    resetButton.setEnabled(true);
                    if (response.isSuccess()) {
                        AccountStore.getInstance(getApplicationContext())
                                .saveAccount(AccountInfo.parseFrom(response.getResult(), phone));
                        finish();
                        navigateNext();
                    } else {
                        navigateNext();
                    }
                }
            }

            @Override
            public void onError(VolleyError err, boolean me) {
                // Unlike the other callbacks, this one navigates whatever the me flag is.
                navigateNext();
            }
        });
    }

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            updateViews();
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.password_clear:
                // Clearing the text also runs the watcher, which hides the button as well; the
                // explicit hide keeps it gone either way.
                passwordInput.setText("");
                passwordClearButton.setVisibility(View.GONE);
                break;
            case R.id.confirm_password_clear:
                confirmPasswordInput.setText("");
                confirmPasswordClearButton.setVisibility(View.GONE);
                break;
            case R.id.reset:
                submitRegister();
                break;
            default:
                break;
        }
    }
}
