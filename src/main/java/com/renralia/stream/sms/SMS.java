/*
 * Content URIs of the system SMS provider's inbox and outbox, parsed once when the class loads.
 */
package com.renralia.stream.sms;

import android.net.Uri;

/**
 * The system's text message boxes.
 */
public class SMS {

    public static final Uri INBOX_CONTENT_URI = Uri.parse("content://sms/inbox");

    public static final Uri OUTBOX_CONTENT_URI = Uri.parse("content://sms/outbox");
}
