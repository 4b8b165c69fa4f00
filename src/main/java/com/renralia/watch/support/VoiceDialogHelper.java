/*
 * One ConfirmDialog per helper, built once on the application context so it is not tied to an
 * activity; show can be called again on the same helper, and each call replaces the listener.
 */
package com.renralia.watch.support;

import android.content.Context;
import android.view.WindowManager;

import com.renralia.companion.R;
import com.renralia.companion.view.ConfirmDialog;

/**
 * Asks the user on the phone, over other apps, whether to go on with what the watch asked for:
 * a message and two buttons. Confirm closes the dialog and tells the callback; cancel only tells
 * it, and the caller dismisses.
 */
public class VoiceDialogHelper {
    private final ConfirmDialog dialog;

    public VoiceDialogHelper(Context context) {
        dialog = new ConfirmDialog(context.getApplicationContext());
        // The system alert window type is what lets a dialog with no activity appear over other
        // apps; it needs the overlay permission and has to be set before show.
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        dialog.setMessage(context.getString(R.string.voice_dialog_message));
    }

    /**
     * Each call installs a fresh listener in place of the last, so only the latest callback hears
     * the buttons.
     */
    public void show(final Callback callback) {
        dialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onCancel() {
                callback.onCancel();
            }

            @Override
            public void onSubmit() {
                dialog.dismiss();
                callback.onConfirm();
            }
        });
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public interface Callback {
        void onConfirm();

        void onCancel();
    }
}
