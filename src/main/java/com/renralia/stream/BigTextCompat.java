/*
 * Reads a notification's expanded big text from its extras through the support library, and when
 * the class loads it picks one of two empty version-specific implementations based on whether the
 * device runs Lollipop or later.
 */
package com.renralia.stream;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

/**
 * Version glue for accessing bigText of notification
 */
public class BigTextCompat {
    private interface Impl {
    }

    @SuppressLint("NewApi")
    private static class LollipopImpl implements Impl {
    }

    private static class LegacyImpl implements Impl {
    }

    private static Impl impl;

    static {
        // The choice is made once, when the class loads, and is held in a static field for the
        // life of the process.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            impl = new LollipopImpl();
        } else {
            impl = new LegacyImpl();
        }
    }

    /**
     * This lookup goes straight to the support library's extras and does not use the chosen
     * implementation.
     */
    public static CharSequence getBigText(Notification n) {
        return NotificationCompat.getExtras(n).getCharSequence(NotificationCompat.EXTRA_BIG_TEXT);
    }
}
