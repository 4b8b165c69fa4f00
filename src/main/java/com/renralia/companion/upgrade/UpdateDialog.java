/*
 * Shows a bottom-anchored panel inflated from custom_dialog in a PopupWindow, hosted over a
 * translucent Dialog that only dims the screen. show() opens the Dialog, and its show listener
 * then places the popup at the bottom of the Dialog's empty view. Closing the popup by a button,
 * by a touch outside the panel or by dismiss() also closes the Dialog. The click listener receives
 * BUTTON_POSITIVE for the ok button and BUTTON_NEGATIVE for cancel.
 */
package com.renralia.companion.upgrade;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.renralia.companion.R;

public class UpdateDialog
{
    private Activity activity;

    private View contentView;

    private PopupWindow popupWindow;

    public interface DialogActionListener
    {
        public void onSelect(int resultCode);
    }

    private Dialog dialog;

    private DialogInterface.OnClickListener clickListener;

    private DialogActionListener selectListener = null;

    private int resultCode = -1;

    private int dismissCode = -1;

    private PopupWindow.OnDismissListener dismissListener = null;


    /**
     * Both buttons share this listener. The ok id reports BUTTON_POSITIVE and then the select
     * code, any other id reports BUTTON_NEGATIVE, and either way the panel closes. The
     * DialogInterface passed is null, so listeners must not use it.
     */
    private View.OnClickListener buttonClickListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {

            int id = v.getId();
            if (id == R.id.btn_ok)
            {
                if (clickListener != null)
                {
                    clickListener.onClick(null, DialogInterface.BUTTON_POSITIVE);
                }
                if (null != selectListener)
                {
                    selectListener.onSelect(resultCode);
                }

            }
            else
            {
                if (clickListener != null)
                {
                    clickListener.onClick(null, DialogInterface.BUTTON_NEGATIVE);
                }
            }
            dismiss();
            dismiss();
        }
    };

    private LinearLayout.LayoutParams layoutParams = null;

    public UpdateDialog(Activity activity)
    {
        this.activity = activity;
        contentView = this.activity.getLayoutInflater().inflate(R.layout.custom_dialog, null);
        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
        popupWindow = new PopupWindow(this.contentView, -1, -2);
        // A background drawable plus focusability lets the popup react to the back key and to
        // touches outside it.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setFocusable(true);

        // Touches that reach the root view outside the clickable linear1 area dismiss the popup;
        // returning false leaves the event unconsumed.
        contentView.setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent event)
            {
                if ((popupWindow != null) && (popupWindow.isShowing()))
                    popupWindow.dismiss();
                return false;
            }
        });

        // Closing the popup by any route also tears down the host Dialog, so the dim never
        // outlives the panel.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener()
        {
            public void onDismiss()
            {
                dialog.dismiss();
                if (dismissListener != null)
                    dismissListener.onDismiss();
            }
        });

        contentView.findViewById(R.id.btn_ok).setOnClickListener(this.buttonClickListener);
        contentView.findViewById(R.id.btn_cancel).setOnClickListener(this.buttonClickListener);
        // An empty click listener makes linear1 consume its touches, so taps on the panel body
        // don't reach the root's dismiss-on-touch handler.
        contentView.findViewById(R.id.linear1).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
            }
        });
        // The host Dialog shows only an empty view under a 0.5 dim; the visible content lives in
        // the popup.
        dialog = new Dialog(this.activity, android.R.style.Theme_Translucent_NoTitleBar);
        final View emptyView = LayoutInflater.from(this.activity).inflate(R.layout.empty, null);
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.dimAmount = 0.5f;
        dialog.getWindow().setAttributes(lp);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.setContentView(emptyView);
        // The popup needs an attached anchor window, so it is shown only once the Dialog is on
        // screen.
        dialog.setOnShowListener(new DialogInterface.OnShowListener()
        {
            public void onShow(DialogInterface dialogInterface)
            {
                popupWindow.showAtLocation(emptyView, Gravity.BOTTOM, 0, 0);
            }
        });
    }

    public void setTitle(String title)
    {
        contentView.findViewById(R.id.title_label).setVisibility(View.VISIBLE);
        ((TextView) contentView.findViewById(R.id.title_label)).setText(title);
    }

    public void setContent(String content)
    {
        contentView.findViewById(R.id.content_label).setVisibility(View.VISIBLE);
        ((TextView) contentView.findViewById(R.id.content_label)).setText(content);
    }

    public void show()
    {
        this.dialog.show();
    }

    public void dismiss()
    {
        popupWindow.dismiss();
    }

    public void setClickListener(DialogInterface.OnClickListener listener)
    {
        this.clickListener = listener;
    }

    /**
     * Null or empty texts keep the layout's button label; for example, a null cancelText leaves
     * the cancel button unchanged.
     */
    public void setButtonTexts(String okText, String cancelText)
    {
        if (this.contentView != null)
        {
            if ((okText != null) && (!okText.equals("")))
            {
                ((Button) this.contentView.findViewById(R.id.btn_ok)).setText(okText);
            }
            if ((cancelText != null) && (!cancelText.equals("")))
            {
                ((Button) this.contentView.findViewById(R.id.btn_cancel)).setText(cancelText);
            }
        }
    }
}
