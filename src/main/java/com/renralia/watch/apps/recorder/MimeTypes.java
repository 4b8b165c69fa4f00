/*
 * Looks up a MIME type by file extension in the platform's MimeTypeMap, which returns null for
 * extensions it does not know.
 */
package com.renralia.watch.apps.recorder;

import android.webkit.MimeTypeMap;

/**
 * MIME types by file extension, as the platform's table knows them.
 */
public class MimeTypes {

    /**
     * The extension is given without its dot, e.g. "amr"; null when the type is unknown.
     */
    public static String getTypeForExtension(String ext) {
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
    }
}
