package com.renralia.stream.sms;

import android.net.Uri;

/**
 * The phone's SMS boxes in the telephony provider.
 */
public final class SMS {
    public static final Uri INBOX_CONTENT_URI = Uri.parse("content://sms/inbox");

    private SMS() {
    }
}
