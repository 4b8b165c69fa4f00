/*
 * Custom dialog that inflates dialog_confirm, finds its views once in the constructor and routes
 * both buttons to itself as click listener. Callers set the texts, may call build to reveal a
 * number picker limited to 1–5 and starting at 3, attach a ConfirmListener and show the dialog.
 * They read getSelectedNumber when onSubmit arrives.
 */
package com.renralia.companion.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.renralia.companion.R;

/**
 * A dialog with a message (and, with setContent, a title), a cancel and an OK button. build() shows
 * a number picker, whose value getSelectedNumber() answers. The buttons only tell the listener;
 * the caller dismisses.
 */
public class ConfirmDialog extends Dialog implements View.OnClickListener {
    /** The number picker's range and start: the Onebox count, whose stored default is 3. */
    private static final int MIN_NUMBER = 1;
    private static final int MAX_NUMBER = 5;
    private static final int DEFAULT_NUMBER = 3;

    public interface ConfirmListener {
        void onCancel();

        void onSubmit();
    }

    private final TextView titleView;
    private final TextView messageView;
    private final Button cancelButton;
    private final Button okButton;
    private final NumberPicker numberPicker;
    private ConfirmListener listener;

    public ConfirmDialog(Context context) {
        super(context);
        // Must come before setContentView, since the platform throws when a window feature is
        // requested after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_confirm);
        titleView = (TextView) findViewById(R.id.confirm_title);
        messageView = (TextView) findViewById(R.id.confirm_message);
        cancelButton = (Button) findViewById(R.id.confirm_cancel);
        okButton = (Button) findViewById(R.id.confirm_ok);
        numberPicker = (NumberPicker) findViewById(R.id.confirm_number);
        cancelButton.setOnClickListener(this);
        okButton.setOnClickListener(this);
    }

    public void setMessage(String message) {
        messageView.setText(message);
    }

    public void setContent(String title, String message) {
        titleView.setText(title);
        // The title is made visible only here, so setMessage alone leaves it as the layout sets
        // it.
        titleView.setVisibility(View.VISIBLE);
        messageView.setText(message);
    }

    public void setButtonTexts(String cancel, String ok) {
        cancelButton.setText(cancel);
        okButton.setText(ok);
    }

    /** Shows the number picker. */
    public void build() {
        // Min first, then max, then the value, since NumberPicker clamps a value set outside its
        // current range.
        numberPicker.setMinValue(MIN_NUMBER);
        numberPicker.setMaxValue(MAX_NUMBER);
        numberPicker.setValue(DEFAULT_NUMBER);
        numberPicker.setVisibility(View.VISIBLE);
    }

    public void setConfirmListener(ConfirmListener listener) {
        this.listener = listener;
    }

    public int getSelectedNumber() {
        return numberPicker.getValue();
    }

    @Override
    public void onClick(View v) {
        // With no listener, both buttons do nothing, and the dialog stays open because dismissing
        // is left to the caller.
        if (listener == null) {
            return;
        }
        // Only the two buttons use this listener, so any view other than OK means cancel.
        if (v == okButton) {
            listener.onSubmit();
        } else {
            listener.onCancel();
        }
    }
}
