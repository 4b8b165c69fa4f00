/*
 * Offers share, hide/show and delete actions for one watch face, and reports visibility changes
 * through VisibilityListener instead of talking to the watch itself. Every click handled by
 * onClick dismisses the dialog afterwards. Delete opens a separate confirmation dialog whose OK
 * button reports View.GONE. Sharing scales the preview bitmap to 320×320 and writes a composed
 * share image on a background thread.
 */
package com.renralia.companion.watchface;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.renralia.companion.R;
import com.renralia.companion.share.BaseShareUtil;
import com.renralia.wear.watchface.WatchFaceInfo;

import java.io.File;

public class WatchFaceDialog extends Dialog implements View.OnClickListener {
    private WatchFaceInfo info;
    private VisibilityListener listener;
    private Bitmap previewBitmap;


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.share:
                // Sharing needs a preview bitmap. Without one only a toast is shown.
                if (previewBitmap != null) {
                    shareWatchFace();
                } else {
                    Toast.makeText(getContext(), R.string.tip_empty_image, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.hide:
                // Toggles the face: a visible face is reported as View.INVISIBLE, any other as
                // View.VISIBLE.
                applyVisibility(!info.isVisible());
                break;
            case R.id.delete:
                confirmDelete();
                break;
            default:
                break;
        }
        // Runs for every id, the default included, so the dialog always closes after a click.
        dismiss();
    }

    private void shareWatchFace() {
        File shareImage = BaseShareUtil.getShareImageFile(getContext());
        // The old file is deleted first, so the exists check in saveSharePreview reflects only
        // this run's composition.
        if (shareImage.exists()) {
            shareImage.delete();
        }
        BaseShareUtil.onPrepare(getContext());
        // Composing runs off the UI thread, and the returned path is not used.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                saveSharePreview();
            }
        });
    }


    private String saveSharePreview() {
        String path = null;
        if (previewBitmap != null) {
            // A 320×320 copy is composed, then recycled once the image file is written.
            Bitmap watchFaceBitmap = Bitmap.createScaledBitmap(previewBitmap,
                    320, 320, true);
            File shareFile = BaseShareUtil
                    .getShareImageFile(getContext());
            BaseShareUtil.composeShareImage(getContext(), watchFaceBitmap, shareFile);
            watchFaceBitmap.recycle();
            // The path stays null when there is no bitmap or no file was written.
            if (shareFile.exists()) {
                path = shareFile.getAbsolutePath();
            }
        }
        return path;
    }

    public interface VisibilityListener {
        void onVisibilityChanged(WatchFaceInfo info, int visibility);
    }


    protected WatchFaceDialog(Context context, WatchFaceInfo info, VisibilityListener listener, Bitmap previewBitmap) {
        super(context);
        this.info = info;
        this.listener = listener;
        this.previewBitmap = previewBitmap;
    }

    private void removeWatchFace() {
        // Reported as View.GONE, which the listener treats as a delete request.
        if (listener != null) {
            listener.onVisibilityChanged(info, View.GONE);
        }
        dismiss();
    }

    private void applyVisibility(boolean visible) {
        if (listener != null) {
            listener.onVisibilityChanged(info, visible ? View.VISIBLE : View.INVISIBLE);
        }
    }


    /**
     * Uses its own themed Dialog so the OK button can trigger the removal. Its size comes from
     * dimension resources and is applied after the content is set and before show.
     */
    private void confirmDelete() {
        final Dialog dialog = new Dialog(getContext(), R.style.WatchFaceDialogStyle);
        View view = getLayoutInflater().inflate(R.layout.dialog_confirm_delete, null);
        dialog.setContentView(view);
        view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        view.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                removeWatchFace();
            }
        });
        ImageView previewView = (ImageView) view.findViewById(R.id.preview);
        if (previewBitmap != null) {
            previewView.setImageBitmap(previewBitmap);
        }
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width = (int) getContext().getResources().getDimension(R.dimen.confirm_dialog_width);
        params.height = (int) getContext().getResources().getDimension(R.dimen.confirm_dialog_height);
        dialog.getWindow().setAttributes(params);
        dialog.show();
    }
}
