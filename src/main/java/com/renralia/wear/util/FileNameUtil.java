/*
 * Both public methods find the dot through one private helper, so they always agree on what an
 * extension is.
 */
package com.renralia.wear.util;

import android.util.Pair;

import java.io.File;

/**
 * Splits file names into base and extension. The extension keeps its dot and is looked for in the
 * last path segment only; a leading dot (".nomedia") is not one.
 */
public class FileNameUtil {

    /**
     * "dir/a.b.log" gives ".log"; "" when there is none.
     */
    public static String getExtension(String path) {
        int dot = extensionStart(path);
        return dot < 0 ? "" : path.substring(dot);
    }

    /**
     * "app.log" gives ("app", ".log"), "app" gives ("app", ""); null for null.
     */
    public static Pair<String, String> splitExtension(String name) {
        if (name == null) {
            return null;
        }
        int dot = extensionStart(name);
        if (dot < 0) {
            return Pair.create(name, "");
        }
        return Pair.create(name.substring(0, dot), name.substring(dot));
    }

    private static int extensionStart(String path) {
        // lastIndexOf gives -1 when there is no separator, so nameStart is 0 for a bare name.
        int nameStart = path.lastIndexOf(File.separatorChar) + 1;
        int dot = path.lastIndexOf('.');
        // Requiring the dot after the name's first character rejects a leading dot and a dot in a
        // folder name: "dir.d/file" has its dot at 3 but the name starts at 6, so it has no
        // extension.
        return dot > nameStart ? dot : -1;
    }
}
