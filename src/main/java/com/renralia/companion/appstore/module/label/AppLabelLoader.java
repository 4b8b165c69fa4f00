/*
 * Fills a download entry with an installed app's label and icon. loadLabel looks the package name
 * up in the caller's map first and reads the label from the package manager only when it is
 * missing, storing it for later calls. The icon is read again on every call and turned into a
 * Bitmap.
 */
package com.renralia.companion.appstore.module.label;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.renralia.companion.appstore.entity.DownloadEntry;

import java.util.HashMap;

/**
 * Description: 读取已安装应用的名称与图标. Labels are cached by package name in the given map.
 */
public class AppLabelLoader {
    private final PackageManager packageManager;

    public AppLabelLoader(Context context) {
        this.packageManager = context.getPackageManager();
    }

    public void loadLabel(DownloadEntry entry, PackageInfo info, HashMap<Object, CharSequence> labelMap) {
        // The caller owns the map and decides when labels go stale; a cleared or missing key means
        // a fresh read.
        CharSequence label = labelMap.get(info.packageName);
        if (label == null) {
            label = info.applicationInfo.loadLabel(packageManager);
            labelMap.put(info.packageName, label);
        }
        entry.label = label;
        entry.icon = toBitmap(info.applicationInfo.loadIcon(packageManager));
    }

    private static Bitmap toBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Drawables without a fixed size report -1 for width or height, and createBitmap rejects
        // sizes below 1, so each side is at least one pixel: a 48 by -1 drawable yields a 48 by 1
        // bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()),
                Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }
}
