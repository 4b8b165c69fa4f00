/*
 * Helpers for recording file names under the external voice_recorder directory. They split a name
 * around its last dot and map an extension to a MIME type. shareFiles sends files through a send
 * intent, typed with one MIME type when all files agree and with the wildcard otherwise.
 */
package com.renralia.watch.apps.recorder;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;

public class FileUtils {

    public static final int MAX_FILE_NAME_LENGTH = 50;
    public static final String recordingsPath = new File(Environment.getExternalStorageDirectory()
            .getAbsolutePath() + "/voice_recorder").getAbsolutePath();

    public static String getExtension(String string) {
        int pos = string.lastIndexOf(".");
        String res = "";
        // pos > 0 skips names whose only dot is the first character, so ".nomedia" has no
        // extension, while "memo.amr" yields ".amr" with the dot included.
        if (pos > 0) {
            res = string.substring(pos);
        }
        return res;
    }

    public static String getNameWithoutExtension(String string) {
        int pos = string.lastIndexOf(".");
        String res = string;
        if (pos > 0) {
            res = string.substring(0, pos);
        }
        return res;
    }

    public static String getMimeType(String path) {
        String mimeType;
        int pos = path.lastIndexOf(".");
        if (pos == -1) {
            mimeType = "*/*";
        } else {
            // The extension is lowercased and stripped of its dot before lookup, and a name with
            // no dot or an unknown extension falls back to the wildcard type.
            String ext = path.substring(pos + 1, path.length()).toLowerCase();
            mimeType = MimeTypes.getTypeForExtension(ext);
            if (ext.equals("mtz")) {
                mimeType = "application/miui-mtz";
            }
            if (mimeType == null) {
                mimeType = "*/*";
            }
        }
        return mimeType;
    }

    public static void shareFiles(Context context, ArrayList<File> files) {
        if (files.isEmpty()) {
            return;
        }

        ArrayList<Uri> uris = new ArrayList<Uri>();
        String mimeType = null;
        for (File file : files) {
            uris.add(Uri.fromFile(file));
            String type = getMimeType(file.getAbsolutePath());
            if (mimeType == null) {
                mimeType = type;
            } else if (!mimeType.endsWith(type)) {
                mimeType = "*/*";
            }
        }

        final Intent intent = new Intent();
        // A single file goes out as SEND with one stream extra, and several go out as
        // SEND_MULTIPLE with a list of URIs.
        if (files.size() == 1) {
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        } else {
            intent.setAction(Intent.ACTION_SEND_MULTIPLE);
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        intent.setType(mimeType);
        context.startActivity(intent);
    }
}
