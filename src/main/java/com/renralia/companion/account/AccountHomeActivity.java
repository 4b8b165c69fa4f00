/*
 * Account landing screen for signed-out users. It offers login, signup and, when DeviceSettings
 * allows it, skipping straight to MainActivity. launch chooses between this screen and
 * ProfileEntryActivity by whether AccountStore holds a token. onStart closes this screen once a
 * token appears, for example after the user returns from login or signup.
 */
package com.renralia.companion.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.renralia.companion.MainActivity;
import com.renralia.companion.R;
import com.renralia.companion.account.util.AccountStore;
import com.renralia.companion.base.BaseActivity;
import com.renralia.companion.settings.DeviceSettings;

/**
 * 未登录时账户首页
 */
public class AccountHomeActivity extends BaseActivity implements View.OnClickListener {

    private AccountStore accountManager;

    /**
     * No token (null or empty) opens this screen, otherwise the profile screen. Both targets start
     * with FLAG_ACTIVITY_NEW_TASK.
     */
    public static void launch(Activity activity) {
        Intent intent = null;
        if (TextUtils.isEmpty(AccountStore.getInstance(activity).getToken())) {
            intent = new Intent(activity, AccountHomeActivity.class);
        }
        else {
            intent = new Intent(activity, ProfileEntryActivity.class);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_home);

        accountManager = AccountStore.getInstance(getApplicationContext());

        findViewById(R.id.login).setOnClickListener(this);
        findViewById(R.id.signup).setOnClickListener(this);
        Button jumpBtn = (Button) findViewById(R.id.jump);
        jumpBtn.setOnClickListener(this);

        // The skip button and its arrow are only ever made visible here; this class never hides
        // them again.
        if (DeviceSettings.canSkipAccount(this)) {
            jumpBtn.setVisibility(View.VISIBLE);
            findViewById(R.id.jump_arrow).setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Checked on every start, so coming back from LoginActivity or SignupActivity with a saved
        // token closes this screen.
        if (!TextUtils.isEmpty(accountManager.getToken())) {
            finish();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.signup:
                openSignup();
                break;
            case R.id.login:
                openLogin();
                break;
            case R.id.jump:
                // Records the skip before leaving. CLEAR_TOP with NEW_TASK brings MainActivity
                // forward and clears activities above an existing instance, and finish removes
                // this screen.
                DeviceSettings.markAccountSkipped(AccountHomeActivity.this);
                Intent intent = new Intent(AccountHomeActivity.this,MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
                break;
        }
    }

    private void openLogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
    }

    private void openSignup() {
        Intent intent = new Intent(this, SignupActivity.class);
        startActivity(intent);
    }
}
