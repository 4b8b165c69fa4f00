/*
 * Background service that turns screenshot bytes into a rounded image, places it on a device
 * template and saves it as a JPEG under Pictures. startSaveToAlbum packs the bytes into an intent.
 * onHandleIntent then runs decode, mask and save in order on the IntentService worker thread, one
 * intent at a time. If the composed file can't be written, the masked bitmap goes to the
 * MediaStore instead.
 */
package com.renralia.companion.screenshot;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.renralia.companion.R;
import com.renralia.companion.share.BaseShareUtil;
import com.renralia.wear.util.BitmapUtils;

import java.io.File;

public class ScreenShotService extends IntentService {
    private static final String ACTION_SAVE_TO_ALBUM = "com.renralia.companion.screenshot.action.SAVE_TO_ALBUM";
    private static final String EXTRA_PARAM1 = "com.renralia.companion.screenshot.extra.PARAM1";

    public static void startSaveToAlbum(Context context, byte[] data) {
        Intent intent = new Intent(context, ScreenShotService.class);
        intent.setAction(ACTION_SAVE_TO_ALBUM);
        intent.putExtra(EXTRA_PARAM1, data);
        context.startService(intent);
    }

    public ScreenShotService() {
        super("ScreenShotService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            if (ACTION_SAVE_TO_ALBUM.equals(intent.getAction())) {
                saveRoundedScreenshot(intent.getByteArrayExtra(EXTRA_PARAM1));
            }
        }
    }

    /**
     * Null bytes are ignored; the masked bitmap is recycled once saving is done.
     */
    private void saveRoundedScreenshot(byte[] imageByte) {
        if (imageByte == null) {
            return;
        }
        Bitmap bmp = BitmapUtils.fromBytes(imageByte);
        bmp = toRoundedBitmap(bmp);
        saveScreenshot(this, bmp);
        if (bmp != null) {
            bmp.recycle();
        }
    }

    /**
     * Draws an opaque white rounded rectangle as a mask, then SRC_IN keeps source pixels only
     * where the mask is opaque. The rectangle is width by width with radius width/2, so a 320x320
     * source becomes a circle of radius 160. For a taller source, rows below the width stay
     * transparent. The source is recycled, so callers must not use it afterwards.
     */
    private Bitmap toRoundedBitmap(Bitmap source) {
        if (source == null) {
            return null;
        }
        Bitmap bmp = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(Color.TRANSPARENT);
        final int min = source.getWidth();
        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        final RectF rectF = new RectF(0, 0, min, min);
        canvas.drawRoundRect(rectF, min / 2, min / 2, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(source, 0, 0, paint);
        source.recycle();
        return bmp;
    }

    /**
     * The file name is the current time in milliseconds plus ".jpg". The Pictures folder is
     * created before its subfolder, because mkdir makes only one level.
     */
    public static boolean saveScreenshot(Context ctx, Bitmap bitmap) {
        String path = ctx.getString(R.string.screenshotPath);
        File pictureDir = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES);
        if (!pictureDir.exists()) {
            pictureDir.mkdir();
        }
        File screenshotDir = new File(pictureDir, path);
        if (!screenshotDir.exists()) {
            screenshotDir.mkdir();
        }

        String fileName = System.currentTimeMillis() + ".jpg";
        File file = new File(screenshotDir, fileName);
        String savedPath;
        boolean succ = BaseShareUtil.composeShareImage(ctx, bitmap, file);
        // When the composed file can't be written, the bare bitmap is inserted through the
        // MediaStore instead; the method still returns false in that case.
        if (!succ) {
            ContentResolver cr = ctx.getContentResolver();
            savedPath = MediaStore.Images.Media.insertImage(cr, bitmap, fileName, "");
        } else {
            savedPath = file.getAbsolutePath();
        }
        // The scanner broadcast is sent only for the file written directly, so it shows up in the
        // gallery.
        if (succ) {
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + savedPath));
            ctx.sendBroadcast(intent);
        }
        return succ;
    }

}
