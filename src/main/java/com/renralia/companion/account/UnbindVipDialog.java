/*
 * Confirmation dialog for unbinding: tapping the confirm view calls the listener's onConfirm, and
 * any handled click, confirm or cancel, closes the dialog.
 */
package com.renralia.companion.account;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;

import com.renralia.companion.R;

public class UnbindVipDialog extends Dialog implements View.OnClickListener {
    private UnbindListener listener;

    public UnbindVipDialog(Context context) {
        super(context);
        initView();
    }

    private void initView() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        setContentView(R.layout.dialog_unbind_vip);
        findViewById(R.id.confirm_unbind_vip).setOnClickListener(this);
        findViewById(R.id.cancel).setOnClickListener(this);
    }

    public void setListener(UnbindListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.confirm_unbind_vip:
                if (listener != null) {
                    listener.onConfirm();
                }
                break;
            default:
                break;
        }
        // Placed outside the switch so cancel, confirm and any other registered view all dismiss,
        // with confirm notifying the listener first.
        dismiss();
    }

    public interface UnbindListener {
        void onConfirm();
    }
}
