/*
 * Phone entry screen for binding. The field is prefilled from AccountStore, and the bind button is
 * enabled only while AccountUtils accepts the text as a phone number. Tapping bind sends a
 * confirmation code and opens a CaptchaDialog. When the dialog reports success, this screen closes
 * and DidiBindInfoActivity opens; on failure the user stays here to try again.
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

import com.renralia.companion.R;
import com.renralia.companion.account.util.AccountStore;
import com.renralia.companion.account.util.AccountUtils;
import com.renralia.companion.base.BaseActivity;
import com.renralia.companion.sms.SmsCodeSender;

/**
 * 绑定手机
 */
public class DidiBindActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Holds the value returned by SmsCodeSender.sendConfirmCode, which is handed to the dialog as
     * the captcha to expect.
     */
    private String encodedPhone;
    private String phoneNumber;
    private EditText phoneInput;
    private Button bindButton;
    private ImageButton clearButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_didi_bind);
        initViews();
        fillSavedPhone();
    }

    private void initViews() {
        if (mActionBar != null) {
            mActionBar.setTitle(R.string.label_bind_didi);
        }
        phoneInput = (EditText) findViewById(R.id.phone_number);
        bindButton = (Button) findViewById(R.id.bind);
        clearButton = (ImageButton) findViewById(R.id.phone_clear);
        bindButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
        phoneInput.addTextChangedListener(phoneWatcher);
    }

    private void fillSavedPhone() {
        String phone = AccountStore.getInstance(this).getPhone();
        if (!TextUtils.isEmpty(phone)) {
            // setText fires phoneWatcher, so the bind button's state follows from whether the
            // saved phone is valid; the cursor then moves to the end.
            phoneInput.setText(phone);
            phoneInput.setSelection(phone.length());
        } else {
            // With no saved phone there is nothing to clear yet, and binding starts disabled.
            clearButton.setVisibility(View.GONE);
            bindButton.setEnabled(false);
        }
    }

    private TextWatcher phoneWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Rechecked on every edit, so the button follows validity keystroke by keystroke.
            updateBindButton();
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    private void updateBindButton() {
        if (AccountUtils.isValidPhone(phoneInput.getText().toString())) {
            bindButton.setEnabled(true);
        } else {
            bindButton.setEnabled(false);
        }
    }

    private void showBindDialog() {
        SmsCodeSender codeSender = new SmsCodeSender();
        phoneNumber = phoneInput.getText().toString();
        // Sends a code for the entered number each time bind is tapped, and keeps the result for
        // the dialog's comparison.
        encodedPhone = codeSender.sendConfirmCode(phoneNumber);
        CaptchaDialog captchaDialog = new CaptchaDialog(this);
        captchaDialog.expectedCaptcha = encodedPhone;
        captchaDialog.phone = phoneNumber;
        captchaDialog.listener = new CaptchaDialog.CaptchaListener() {
            @Override
            public void onSuccess() {
                // Finishes before starting the info screen, so pressing back there does not return
                // to this entry screen.
                DidiBindActivity.this.finish();
                Intent intent = new Intent(DidiBindActivity.this, DidiBindInfoActivity.class);
                DidiBindActivity.this.startActivity(intent);
            }

            @Override
            public void onFailure() {
            }
        };
        captchaDialog.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bind:
                showBindDialog();
                break;
            case R.id.phone_clear:
                // Clearing the text fires phoneWatcher, which rechecks the bind button.
                phoneInput.setText("");
                clearButton.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }
}
