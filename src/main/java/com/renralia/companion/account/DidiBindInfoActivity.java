/*
 * Shows the phone bound in DeviceSettings and offers to unbind or change it. Unbinding goes
 * through an UnbindVipDialog; on confirm, the stored phone is cleared and the user returns to
 * DidiBindActivity to enter a new one. Changing the phone opens DidiBindActivity on top of this
 * screen.
 */
package com.renralia.companion.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.renralia.companion.R;
import com.renralia.companion.base.BaseActivity;
import com.renralia.companion.settings.DeviceSettings;

public class DidiBindInfoActivity extends BaseActivity implements View.OnClickListener {

    private TextView phoneText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_didi_info);
        initViews();
        showBoundPhone();
    }

    /**
     * Refreshes the number when an existing instance receives a new intent, since onCreate does
     * not run again then.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        showBoundPhone();
    }

    private void initViews() {
        if (mActionBar != null) {
            mActionBar.setTitle(R.string.label_bind_didi);
        }
        phoneText = (TextView) findViewById(R.id.binded_phone);
        findViewById(R.id.cancel_bind).setOnClickListener(this);
        findViewById(R.id.modify_phone).setOnClickListener(this);
    }

    private void showBoundPhone() {
        String phone = DeviceSettings.getBoundPhone(this);
        // With no bound phone, the text view keeps whatever its layout gives it.
        if (phone != null) {
            phoneText.setText(phone);
        }
    }

    private void confirmCancelBind() {
        UnbindVipDialog dialog = new UnbindVipDialog(this);
        dialog.setListener(new UnbindVipDialog.UnbindListener() {
            @Override
            public void onConfirm() {
                // Clears the binding first, then replaces this screen with the entry screen, so
                // pressing back does not return to the cleared info.
                DeviceSettings.clearBoundPhone(DidiBindInfoActivity.this);
                DidiBindInfoActivity.this.finish();
                DidiBindInfoActivity.this.startActivity(new Intent(DidiBindInfoActivity.this, DidiBindActivity.class));
            }
        });
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel_bind:
                confirmCancelBind();
                break;
            case R.id.modify_phone:
                // Unlike cancelling, this keeps this screen in the back stack and leaves the
                // binding in place.
                startActivity(new Intent(this,DidiBindActivity.class));
                break;
            default:
                break;
        }
    }
}
