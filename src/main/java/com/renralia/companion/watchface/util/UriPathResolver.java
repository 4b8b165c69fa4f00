/*
 * A file Uri is answered from the Uri alone, while a media Uri costs a content query, and the
 * cursor is closed before returning.
 */
package com.renralia.companion.watchface.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * The file path behind a picture's Uri.
 */
public class UriPathResolver {

    /**
     * A file Uri's path, or a media content Uri's _data column; null for any other Uri.
     */
    public static String getPath(Context context, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        // Content Uris of any other provider, and all other schemes, give null without a query.
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()) || !MediaStore.AUTHORITY.equals(uri.getAuthority())) {
            return null;
        }
        Cursor cursor = context.getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.DATA}, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            // An empty result gives null, and only the first row's path is read.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }
}
