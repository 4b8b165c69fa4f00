/*
 * Exposes a raw resource, found by name rather than by id, as a readable file descriptor fed by
 * PipeWriter. The name is resolved in packageName when that is set, else in defaultPackage.
 */
package com.renralia.companion.packagemanager;

import android.content.res.Resources;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

public class RawResourceSource extends StreamSource {
    private final String defaultPackage;
    private final String packageName;
    private final String resourceName;
    private final Resources resources;

    /**
     * Argument order differs from field order: the second argument is the fallback package and the
     * third the preferred one.
     */
    public RawResourceSource(Resources resources, String defaultPackage, String packageName, String resourceName) {
        this.resources = resources;
        this.defaultPackage = defaultPackage;
        this.packageName = packageName;
        this.resourceName = resourceName;
    }

    private InputStream openRawStream() throws IOException {
        String str;
        if (this.packageName == null) {
            str = this.defaultPackage;
        } else {
            str = this.packageName;
        }
        // getIdentifier returns 0 when that package has no raw resource of that name. Example:
        // name "wear_apk" with packageName null is looked up in defaultPackage.
        int identifier = this.resources.getIdentifier(this.resourceName, "raw", str);
        if (identifier != 0) {
            return this.resources.openRawResource(identifier);
        }
        // Thrown before any pipe is created, so a failed lookup leaves nothing open.
        throw new IOException("raw resource load Failed " + this.resourceName + " in package " + str);
    }

    public ParcelFileDescriptor getDescriptor() throws IOException {
        PipeWriter pipeWriter = new PipeWriter(openRawStream());
        return pipeWriter.openReadEnd();
    }
}
