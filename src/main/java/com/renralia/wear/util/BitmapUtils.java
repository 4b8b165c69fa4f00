/*
 * Stateless bitmap helpers: conversion to and from encoded bytes, a two-pass sampled file decode,
 * and scaling. The scale and drawable helpers may hand back the very bitmap they were given when
 * no work is needed.
 */
package com.renralia.wear.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayOutputStream;

/**
 * Bitmaps to and from bytes, decoding at a bounded size, scaling and drawing drawables.
 */
public class BitmapUtils {

    /**
     * The bitmap as PNG bytes; null for a null bitmap.
     */
    public static byte[] toBytes(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality of 100 has no effect and the full image is written.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * Decodes encoded image bytes (PNG, JPEG...); null for null or undecodable bytes.
     */
    public static Bitmap fromBytes(byte[] data) {
        // An empty array is treated like null rather than being handed to the decoder.
        if (data == null || data.length == 0) {
            return null;
        }
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    /**
     * Decodes the image file subsampled by the largest power of two that keeps it at least
     * maxWidth x maxHeight, so a large photo is not decoded at full size. Null when it can't be
     * decoded.
     */
    public static Bitmap decodeSampledBitmap(String path, int maxWidth, int maxHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // The bounds-only pass returns no bitmap but fills outWidth and outHeight; an unreadable
        // file leaves them non-positive.
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int sampleSize = 1;
        // Doubles the sample size while the next halving still meets both bounds: 4000 x 3000 with
        // bounds 1000 x 750 goes to 2, then 4 (1000 x 750), and stops before 8 (500 x 375).
        while (options.outWidth / (sampleSize * 2) >= maxWidth
                && options.outHeight / (sampleSize * 2) >= maxHeight) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Scales the bitmap to the width, keeping its aspect ratio; a bitmap already that wide comes
     * back as is.
     */
    public static Bitmap scaleToWidth(int width, Bitmap bitmap) {
        if (bitmap.getWidth() == width) {
            return bitmap;
        }
        // The height scales by the new width over the old one: 200 x 100 at width 50 gives
        // round(100 x 50 / 200) = 25; the floor of 1 keeps a 1000 x 1 bitmap from reaching height
        // 0.
        int height = Math.max(1, Math.round(bitmap.getHeight() * (float) width / bitmap.getWidth()));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * Scales the bitmap to exactly width x height.
     */
    public static Bitmap scaleToSize(Bitmap bitmap, int width, int height) {
        if (bitmap.getWidth() == width && bitmap.getHeight() == height) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * The drawable's own bitmap when it has one, otherwise the drawable drawn at its intrinsic size
     * (1 x 1 at least).
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Drawables without an intrinsic size, such as color drawables, report -1, which the floor
        // of 1 turns into a 1 x 1 bitmap.
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }
}
