/*
 * Lets the user set a new password for the phone number handed over in the Intent, then returns to
 * the login screen. Both password fields share one TextWatcher, so every edit re-runs
 * refreshState, which shows or hides the clear buttons and enables the reset button. Pressing
 * reset checks the password with AccountUtils and checks that the two fields match. It then hashes
 * the password and sends it with the stored phone through RequestDispatcher. On success the screen
 * closes and LoginActivity opens with the same phone; on failure the button is re-enabled and the
 * message goes to tips.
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
import com.renralia.companion.account.network.api.ResetPasswordRequestBean;
import com.renralia.companion.account.network.api.ResponseBean;
import com.renralia.companion.account.util.AccountUtils;
import com.renralia.companion.account.util.PasswordHasher;
import com.renralia.companion.base.BaseActivity;

public class ResetPasswordActivity extends BaseActivity implements View.OnClickListener {

    private EditText passwordInput;
    private EditText confirmPasswordInput;
    private Button resetButton;
    private TextView tips;
    private ImageButton passwordClearButton;
    private ImageButton confirmClearButton;

    private String phone;

    /**
     * Both password fields share this watcher, and onTextChanged runs on every edit. That includes
     * the setText("") done by the clear buttons, so the button states follow the current text.
     */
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);
        // initViews must run first because refreshState and onClick use the views it looks up. The
        // phone is read afterwards and is never shown in a view.
        initViews();

        loadPhoneFromIntent();
    }

    private void initViews() {
        if (mActionBar != null) {
            mActionBar.setTitle(R.string.reset_password);
        }

        passwordInput = (EditText) findViewById(R.id.password);
        confirmPasswordInput = (EditText) findViewById(R.id.confirm_password);

        resetButton = (Button) findViewById(R.id.reset);
        tips = (TextView) findViewById(R.id.tips);
        passwordClearButton = (ImageButton) findViewById(R.id.password_clear);
        confirmClearButton = (ImageButton) findViewById(R.id.confirm_password_clear);

        resetButton.setOnClickListener(this);
        // Starts disabled; only refreshState enables it, once both fields hold text.
        resetButton.setEnabled(false);
        passwordClearButton.setOnClickListener(this);
        confirmClearButton.setOnClickListener(this);

        passwordInput.addTextChangedListener(textWatcher);
        confirmPasswordInput.addTextChangedListener(textWatcher);
    }

    private void loadPhoneFromIntent() {
        Intent data = getIntent();
        if (data != null) {
            // getStringExtra returns null when the extra is absent, so phone then stays null and
            // is sent as null by resetPassword.
            this.phone = data.getStringExtra("extra_phone");
        }
    }

    private void refreshState() {
        // Any edit clears the previous message, so a server error or mismatch warning disappears
        // as soon as the user types.
        tips.setText("");
        if (!TextUtils.isEmpty(passwordInput.getText())) {
            passwordClearButton.setVisibility(View.VISIBLE);
        } else {
            passwordClearButton.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(confirmPasswordInput.getText())) {
            confirmClearButton.setVisibility(View.VISIBLE);
        } else {
            confirmClearButton.setVisibility(View.GONE);
        }

        // Only non-empty text is needed here. The strength and match checks run only on click in
        // resetPassword, which reports them in tips instead of keeping the button disabled.
        if (!TextUtils.isEmpty(passwordInput.getText()) && !TextUtils.isEmpty(confirmPasswordInput.getText())) {
            resetButton.setEnabled(true);
        } else {
            resetButton.setEnabled(false);
        }
    }

    private void navigateToLogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra("extra_phone", this.phone);
        // With FLAG_ACTIVITY_CLEAR_TOP, if a LoginActivity is already in the task, the activities
        // above it are removed and that instance receives the intent instead of a second login
        // screen being stacked.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Only the first failing check is reported: a password rejected by checkPassword shows the
     * rule message even when the confirmation also differs.
     */
    private void resetPassword() {
        // a non-null result is the message describing why the password is not acceptable
        String illegal = AccountUtils.checkPassword(this, passwordInput.getText().toString());
        if (illegal != null) {
            tips.setText(illegal);
        } else if (!passwordInput.getText().toString().equals(confirmPasswordInput.getText().toString())) {
            tips.setText(R.string.tips_password_inconsistency);
        } else {
            // Disabled while the request is in flight so a second tap cannot send a duplicate.
            // Every callback branch that runs with isAlive true turns it back on.
            resetButton.setEnabled(false);

            ResetPasswordRequestBean request = new ResetPasswordRequestBean();

            request.setPhone(this.phone);
            // The request carries only the hashed form; the plain text stays in the EditText.
            String encryptPassword = PasswordHasher.hash(passwordInput.getText().toString());
            request.setPassword(encryptPassword);

            RequestDispatcher.send(ResetPasswordActivity.this, request, new CallbackRequest.ResponseCallback<ResponseBean>() {
                @Override
                public void onSuccess(ResponseBean response, boolean isAlive) {
                    // When isAlive is false the callback leaves the views untouched.
                    if (isAlive) {
                        if (response.isSuccess()) {
                            resetButton.setEnabled(true);
                            // finish() runs before navigateToLogin, but the intent still starts
                            // because navigateToLogin only builds it from this context and starts
                            // it.
                            finish();
                            navigateToLogin();
                        } else {
                            resetButton.setEnabled(true);
                            tips.setText(response.getErrorMsg());
                        }
                    }
                }

                @Override
                public void onError(VolleyError error, boolean isAlive) {
                    if (isAlive) {
                        resetButton.setEnabled(true);
                        tips.setText(error.getMessage());
                    }
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        // setText("") also fires the watcher, which hides the button and disables reset. The
        // explicit GONE gives the same visibility straight away.
        switch (v.getId()) {
            case R.id.password_clear:
                passwordInput.setText("");
                passwordClearButton.setVisibility(View.GONE);
                break;
            case R.id.confirm_password_clear:
                confirmPasswordInput.setText("");
                confirmClearButton.setVisibility(View.GONE);
                break;
            case R.id.reset:
                resetPassword();
                break;
        }
    }
}
