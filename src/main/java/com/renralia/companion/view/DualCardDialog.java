/*
 * Built on an ordinary Dialog: the constructor sets a title-less layout and routes both buttons to
 * onClick. onClick acts on the tapped view's id and then always dismisses, and nothing is kept
 * between calls.
 */
package com.renralia.companion.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.telecom.TelecomManager;
import android.view.View;
import android.view.Window;

import com.renralia.companion.R;
import com.renralia.companion.settings.DeviceSettings;

/**
 * Tells the user that the phone has two SIMs. "Set" opens the system's calling accounts, where
 * the SIM for calls is chosen, and remembers that it was set up; "Cancel" closes the dialog.
 */
public class DualCardDialog extends Dialog implements View.OnClickListener {

    public DualCardDialog(Context context) {
        super(context);
        // This has to come before setContentView, since a window feature can't be requested once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_dual_card);
        findViewById(R.id.dual_card_set).setOnClickListener(this);
        findViewById(R.id.dual_card_cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.dual_card_set) {
            Intent intent = new Intent(TelecomManager.ACTION_CHANGE_PHONE_ACCOUNTS);
            // The flag is needed when the dialog's context is not an Activity, where startActivity
            // without a new task fails.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            // This is recorded as soon as the settings screen opens, whatever the user picks
            // there.
            DeviceSettings.setDualCardConfigured(getContext(), true);
        }
        dismiss();
    }
}
