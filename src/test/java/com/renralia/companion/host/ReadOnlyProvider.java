/*
 * Gives test content providers a base that refuses every write: inserts return null, deletes and
 * updates affect 0 rows, no URI has a MIME type and creation always succeeds, so subclasses supply
 * only query.
 */
package com.renralia.companion.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.net.Uri;

/**
 * A test host's content provider that only answers queries: the device's rows that the app reads.
 */
public abstract class ReadOnlyProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        // Returning true marks the provider as loaded, with nothing to set up before queries
        // arrive.
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
