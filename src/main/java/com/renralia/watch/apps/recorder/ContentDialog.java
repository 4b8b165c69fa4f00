/*
 * Shows a caller-supplied view as the whole body of an untitled alert dialog.
 */
package com.renralia.watch.apps.recorder;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

public class ContentDialog extends AlertDialog {
    private View contentView;

    public ContentDialog(Context context, View contentView) {
        super(context);
        this.contentView = contentView;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        // The title feature must be dropped before any content is added to the window, so this
        // comes ahead of super.onCreate and setContentView.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(bundle);
        setContentView(contentView);
    }
}
