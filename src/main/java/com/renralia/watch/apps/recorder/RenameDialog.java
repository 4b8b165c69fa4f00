/*
 * Lets the user rename a recording's base name while its extension stays fixed. The constructor
 * reads the item's title and splits off the extension. onCreate fills the input with the base
 * name, and FilenameWatcher checks each edit, enabling the save button only for acceptable names.
 * Save passes the item and the edited text plus the original extension to the listener, and cancel
 * just dismisses.
 */
package com.renralia.watch.apps.recorder;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import com.renralia.android.wearable.DataItem;
import com.renralia.companion.R;

import java.io.File;

public class RenameDialog extends AlertDialog {

    private OnRenameListener listener;
    private EditText nameInput;
    private View saveButton;
    private View cancelButton;
    private String extension;
    private String title;
    private DataItem item;

    public RenameDialog(Context context, DataItem item, OnRenameListener listener) {
        super(context);
        this.item = item;
        title = this.item.getDataMap().getString("title");
        extension = FileUtils.getExtension(title);
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        // This must run before setContentView, since window features cannot be requested after
        // content is added.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        View dialogView = getLayoutInflater().inflate(R.layout.record_rename_dialog, null);
        setContentView(dialogView);

        nameInput = (EditText) dialogView.findViewById(R.id.content);

        String nameWithoutExtension = FileUtils.getNameWithoutExtension(title);
        nameInput.setText(nameWithoutExtension);
        nameInput.addTextChangedListener(new FilenameWatcher(FileUtils.recordingsPath));

        cancelButton = dialogView.findViewById(R.id.cancle);
        saveButton = dialogView.findViewById(R.id.save);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The kept extension is re-added here, so the title "memo.amr" edited to "talk"
                // gives "talk.amr".
                listener.onRename(item, nameInput.getText().toString() + extension);
            }
        });

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    class FilenameWatcher implements TextWatcher {
        /**
         * This is the directory searched for a clashing file name, and an empty value skips that
         * check.
         */
        final String directory;

        FilenameWatcher(String directory) {
            this.directory = directory;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            boolean isBigger = false;

            // Names of 50 characters or more are rejected before the character and existence
            // checks run.
            if (s != null && s.length() >= FileUtils.MAX_FILE_NAME_LENGTH) {
                isBigger = true;
            }

            // Empty or whitespace-only text disables save without showing an error.
            if (!TextUtils.isEmpty(s) && !TextUtils.isEmpty(s.toString().trim())) {
                boolean good = true;
                if (isBigger) {
                    nameInput.setError(getContext().getString(R.string.app_name));
                    good = false;
                } else if (s != null) {
                    for (int i = 0; i < s.length(); i++) {
                        // Any backslash, slash, colon, asterisk, question mark, double quote,
                        // angle bracket or bar rejects the name at its first occurrence.
                        if ("\\/:*?\"<>|".contains(String.valueOf(s.charAt(i)))) {
                            nameInput.setError(getContext().getString(R.string.error_filename_illegal_char));
                            good = false;
                            break;
                        }
                    }

                    // The full name with the extension is checked. Typing "talk" for a ".amr"
                    // recording is rejected when talk.amr already exists in the directory,
                    // including when that is the recording's own current name.
                    if (good && !TextUtils.isEmpty(directory) && new File(directory, s.toString() + extension).exists()) {
                        nameInput.setError(getContext().getString(R.string.rename_exist));
                        good = false;
                    }
                }

                // Each change recomputes good from scratch, so save is re-enabled as soon as the
                // text becomes valid, while errors already shown are not cleared here.
                saveButton.setEnabled(good);
            } else {
                saveButton.setEnabled(false);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    public interface OnRenameListener {
        void onRename(DataItem item, String newName);
    }
}
