/*
 * Loads an icon from another installed package's resources, decodes it at one fixed target
 * density, and wraps the bitmap as an asset. The three-argument loader uses defaultOptions, and
 * every path ends in toAsset, which hands off to AssetUtils.
 */
package com.renralia.wear.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Log;

import com.renralia.android.wearable.Asset;

/**
 * Icons of other apps, decoded for the watch's screen, as data layer assets.
 */
public class ImageUtils {

    /**
     * Decodes at the watch's density (xhdpi, 320), whatever the phone's is.
     */
    public static BitmapFactory.Options defaultOptions() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inScaled set, the decoder scales from the resource's own density to
        // inTargetDensity: a 48-pixel icon from a 160-dpi folder comes out at 96 pixels.
        options.inScaled = true;
        options.inTargetDensity = DisplayMetrics.DENSITY_XHIGH;
        return options;
    }

    public static Asset loadIconAsset(Context context, String packageName, int resId) {
        return loadIconAsset(context, packageName, resId, defaultOptions());
    }

    /**
     * The icon resource of the package as an asset; null when the package or the resource is
     * missing. Icons that are not bitmaps (vector drawables) are drawn at their intrinsic size.
     */
    @SuppressWarnings("deprecation")
    public static Asset loadIconAsset(Context context, String packageName, int resId, BitmapFactory.Options options) {
        try {
            // A context for the other package is how its resources are reached; it throws
            // NameNotFoundException when that package is not installed.
            Resources resources = context.createPackageContext(packageName, 0).getResources();
            Bitmap bitmap = BitmapFactory.decodeResource(resources, resId, options);
            // decodeResource gives null for a resource it cannot decode as a bitmap, which sends
            // that resource through the drawable path.
            if (bitmap == null) {
                Drawable drawable = resources.getDrawable(resId);
                bitmap = BitmapUtils.drawableToBitmap(drawable);
            }
            return toAsset(bitmap);
        } catch (PackageManager.NameNotFoundException | Resources.NotFoundException e) {
            Log.w("ImageUtils", "No icon " + resId + " in " + packageName);
            return null;
        }
    }

    /**
     * Same as AssetUtils.toAsset.
     */
    public static Asset toAsset(Bitmap bitmap) {
        return AssetUtils.toAsset(bitmap);
    }
}
