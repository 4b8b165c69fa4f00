/*
 * Captures a posted notification's identity, text, group, app label and icons in a Parcelable
 * form. The StatusBarNotification constructor passes its values to the field constructor. That
 * constructor reads the title, text and subtext from the extras and stops early when all three are
 * missing. Otherwise it looks up the app label and icon through PackageManager and shrinks the
 * large icon. writeToParcel and the Parcel constructor must handle fields in the same order. Each
 * icon is sent as PNG bytes with its length written first.
 */
package com.renralia.stream;

import android.annotation.TargetApi;
import android.app.Notification;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;

import java.io.ByteArrayOutputStream;

/**
 * 用于通知 data 的传输格式
 * <p/>
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public class NotificationData implements Parcelable {
    /**
     * Used only while building from a notification, to reach PackageManager; it is not written to
     * the parcel, so it is null after unparceling.
     */
    private Context context;

    /**
     * 通知包名
     */
    private String packageName;

    /**
     * 通知ID
     */
    private int id;

    private String tag;

    /**
     * Filled only on Lollipop and later, from the StatusBarNotification; otherwise it stays null
     * and callers must match by package, id and tag.
     */
    private String key;

    /**
     * Taken from the support-library group, or from the wearable group-key extra; it is null if
     * neither is set or if the lookup throws.
     */
    private String group;

    /**
     * 标题
     */
    private String title;

    private String text;

    /**
     * 子标题
     */
    private String subText;

    /**
     * 是否为分组摘要
     */
    private boolean isGroupSummary;

    private boolean isEnabled;

    /**
     * Holds 1 when the notification has a content intent and 0 otherwise; it is kept as an int so
     * it can go into the parcel unchanged.
     */
    private int clickable;

    private String appLabel;
    private Bitmap appIcon;
    private Bitmap largeIcon;

    /**
     * Set only when reading from a parcel, where each holds the byte length written before the
     * icon's PNG data.
     */
    private int appIconSize;
    private int largeIconSize;

    private Notification notification;
    private long postTime;

    public NotificationData(Context context, StatusBarNotification sbn) {
        this(context, sbn.getId(), sbn.getPackageName(), sbn.getTag(), sbn.getPostTime(),
                sbn.getNotification());
        // getKey exists only from Lollipop, so on older devices key stays null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.key = sbn.getKey();
        }
    }

    public NotificationData(Context context, int id, String pkgName, String tag, long workTime,
                            Notification notification) {
        this.notification = notification;
        this.context = context;
        this.packageName = pkgName;
        this.id = id;
        this.tag = tag;
        this.postTime = workTime;
        // Any failure here is ignored, so a bad notification leaves group null instead of stopping
        // construction.
        try {
            this.group = getGroupKey(notification);
        } catch (Exception ignore) {

        }

        Bundle bundle = notification.extras;
        if (bundle != null) {
            CharSequence t = bundle.getCharSequence(Notification.EXTRA_TITLE);
            if (t != null) {
                title = t.toString();
            }

            CharSequence z = bundle.getCharSequence(Notification.EXTRA_TEXT);
            if (z != null) {
                this.text = z.toString();
            }
            CharSequence s = bundle.getCharSequence(Notification.EXTRA_SUB_TEXT);
            if (s != null) {
                this.subText = s.toString();
            }
        }

        // A notification with no title, text or subtext skips the rest, so clickable, appLabel,
        // both icons and isGroupSummary keep their defaults of 0, null or false.
        if (title == null && text == null && subText == null) {
            return;
        }

        if (notification.contentIntent != null) {
            clickable = 1;
        } else {
            clickable = 0;
        }

        PackageManager pm = this.context.getPackageManager();
        Drawable icon = null;
        try {
            // If the package is not installed, the exception is only logged, so appLabel and icon
            // stay null and appIcon ends up null.
            ApplicationInfo ai = pm.getApplicationInfo(
                    packageName, PackageManager.GET_META_DATA);
            appLabel = pm.getApplicationLabel(ai).toString();
            icon = pm.getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        appIcon = drawableToBitmap(icon);

        if (notification.largeIcon != null) {
            // The large icon is capped at 320 pixels on its longer side to keep the parcel small.
            largeIcon = scaleBitmap(notification.largeIcon, 320);
        }
        isGroupSummary = NotificationCompat.isGroupSummary(notification);
    }

    /**
     * Shrinks the bitmap to fit a square of reqSize and keeps its aspect ratio; it never enlarges.
     * For example, 640x480 with reqSize 320 gives min(0.5, 0.667) = 0.5, so the result is 320x240.
     * A bitmap that already fits is returned as the same object.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int reqSize) {
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        float scale = 1.0f;
        if (bitmapWidth > reqSize || bitmapHeight > reqSize) {
            float scale1 = (float) reqSize / bitmapWidth;
            float scale2 = (float) reqSize / bitmapHeight;
            scale = Math.min(scale1, scale2);
        }
        if (scale < 1.0f) {
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmapWidth * scale), Math.round(bitmapHeight * scale), true);
        }
        return bitmap;
    }


    public String getPackageName() {
        return packageName;
    }

    public int getId() {
        return id;
    }

    public String getTag() {
        return tag;
    }

    public String getKey() {
        return key;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(packageName);
        out.writeInt(id);
        out.writeString(tag);
        out.writeString(key);
        out.writeString(group);
        out.writeString(appLabel);
        out.writeInt(isEnabled ? 1 : 0);
        out.writeInt(isGroupSummary ? 1 : 0);
        out.writeString(title);
        out.writeString(text);
        out.writeString(subText);
        out.writeInt(clickable);
        // The length goes first so that the reader can build an array of exactly that size before
        // reading the bytes.
        if (appIcon != null) {
            byte[] bytes = bitmapToBytes(appIcon);
            int size = bytes.length;
            out.writeInt(size);
            out.writeByteArray(bytes);

        } else {
            // A missing icon is written as a single zero byte. On reading, BitmapFactory cannot
            // decode this byte and returns null, so the icon comes back null.
            byte[] bytes = new byte[]{0};
            out.writeInt(bytes.length);
            out.writeByteArray(bytes);
        }

        if (largeIcon != null) {
            byte[] bytes = bitmapToBytes(largeIcon);
            int size = bytes.length;
            out.writeInt(size);
            out.writeByteArray(bytes);

        } else {
            byte[] bytes = new byte[]{0};
            out.writeInt(bytes.length);
            out.writeByteArray(bytes);
        }
        out.writeLong(postTime);
    }


    /**
     * A BitmapDrawable returns its own bitmap. A NinePatchDrawable is drawn into a new bitmap at
     * its intrinsic size, using RGB_565 only when it is opaque. A null drawable or any other type
     * gives null.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap = null;
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            bitmap = bitmapDrawable.getBitmap();
        } else if (drawable instanceof NinePatchDrawable) {
            Bitmap.Config config =
                    drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
                            : Bitmap.Config.RGB_565;
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), config);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            drawable.draw(canvas);
        }
        return bitmap;
    }

    public byte[] bitmapToBytes(Bitmap bmp) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 is ignored.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
        return baos.toByteArray();
    }

    public Bitmap bytesToBitmap(byte[] bytes) {
        Bitmap bmp = null;
        int size = bytes.length;
        // An empty array gives null without calling the decoder.
        if (size != 0) {
            bmp = BitmapFactory.decodeByteArray(bytes, 0,
                    size);
        }
        return bmp;
    }


    public static final Parcelable.Creator<NotificationData> CREATOR = new Parcelable.Creator<NotificationData>() {
        @Override
        public NotificationData createFromParcel(Parcel source) {
            return new NotificationData(source);
        }

        @Override
        public NotificationData[] newArray(int size) {
            return new NotificationData[size];
        }
    };


    /**
     * Reads must follow writeToParcel field by field. Context and notification are not carried
     * over, so both are null here.
     */
    public NotificationData(Parcel in) {
        packageName = in.readString();
        id = in.readInt();
        tag = in.readString();
        key = in.readString();
        group = in.readString();
        appLabel = in.readString();
        //0为false,其他为true
        isEnabled = in.readInt() > 0;
        isGroupSummary = in.readInt() > 0;
        title = in.readString();
        text = in.readString();
        subText = in.readString();
        clickable = in.readInt();

        // Parcel.readByteArray throws if the array length does not match the written length, which
        // is why the size is read first.
        appIconSize = in.readInt();
        byte[] appIconBytes = new byte[appIconSize];
        in.readByteArray(appIconBytes);
        appIcon = bytesToBitmap(appIconBytes);

        largeIconSize = in.readInt();
        byte[] largeIconBytes = new byte[largeIconSize];
        in.readByteArray(largeIconBytes);
        largeIcon = bytesToBitmap(largeIconBytes);
        postTime = in.readLong();
    }


    /**
     * The support-library group is tried first; if it is null, the wearable extension's group key
     * in the extras is used instead.
     */
    private String getGroupKey(Notification notification) {
        String group = NotificationCompat.getGroup(notification);
        if (group == null) {
            Bundle extras = NotificationCompat.getExtras(notification);
            if (extras != null) {
                group = extras.getString("android.support.wearable.groupKey");
            }
        }
        return group;
    }
}
