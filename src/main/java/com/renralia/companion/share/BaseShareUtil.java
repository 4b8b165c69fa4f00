/*
 * Base for share helpers: instances hold the application context, a weak reference to the
 * launching activity and a share callback. Static helpers pick a background template by watch
 * model and draw a chart onto it as the JPEG to share. The screenshot service also reuses
 * composeShareImage to save screenshots.
 */
package com.renralia.companion.share;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.Log;

import com.renralia.companion.R;
import com.renralia.companion.settings.DeviceSettings;
import com.renralia.watch.common.WatchModels;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

public abstract class BaseShareUtil {

    public interface ShareCallback {
    }

    /**
     * Inner, not static, so each instance is tied to an enclosing helper; the constructor installs
     * one as the default callback.
     */
    public class DefaultShareCallback implements ShareCallback {
    }

    protected final Context context;
    /**
     * A weak reference, so the helper does not keep a finished activity in memory.
     */
    protected final WeakReference<Activity> activityRef;
    protected ShareCallback shareHandler;

    public BaseShareUtil(Activity activity) {
        // The application context outlives the activity and is the one subclasses use for
        // long-lived clients.
        context = activity.getApplicationContext();
        activityRef = new WeakReference<Activity>(activity);
        shareHandler = new DefaultShareCallback();
    }

    public static void onPrepare(Context ctx) {
    }

    public static File getShareImageFile(Context ctx) {
        return new File(ctx.getExternalCacheDir(), "share.jpg");
    }

    /**
     * Picks the template by the start of the model string; any model other than the two named
     * prefixes gets the fitwear template.
     */
    private static Bitmap loadTemplate(Context ctx) {
        String model = DeviceSettings.getWatchModel(ctx);
        if (model.startsWith(WatchModels.LG)) {
            return BitmapFactory.decodeResource(ctx.getResources(), R.drawable.template_lgwatch);
        } else if (model.startsWith(WatchModels.MOTO)) {
            return BitmapFactory.decodeResource(ctx.getResources(), R.drawable.template_moto);
        } else {
            return BitmapFactory.decodeResource(ctx.getResources(), R.drawable.template_fitwear);
        }
    }


    /**
     * Draws the chart at offset (90, 140) over the template. Anything beyond the template's size
     * is clipped. The template is recycled after drawing. Returns false only when the target can't
     * be opened or written.
     */
    public static boolean composeShareImage(Context ctx, Bitmap chart, File target) {
        final Bitmap template = loadTemplate(ctx);
        Bitmap shareImage = Bitmap.createBitmap(template.getWidth(),
                template.getHeight(), template.getConfig());
        final Canvas canvas = new Canvas(shareImage);
        canvas.drawBitmap(template, 0, 0, null);
        canvas.drawBitmap(chart, 90, 140, null);
        template.recycle();

        // try-with-resources closes the stream even when compress or open fails; quality 100 is
        // the JPEG maximum.
        try (FileOutputStream out = new FileOutputStream(target)) {
            shareImage.compress(Bitmap.CompressFormat.JPEG, 100, out);
            return true;
        } catch (IOException e) {
            Log.e("ShareUtil", "addImageBackground:", e);
            return false;
        }
    }

    public static class ShareException extends Exception {
        public ShareException(String msg) {
            super(msg);
        }
    }

}
