/*
 * Answers a package-archive lookup the way a device does when signatures are asked for.
 * Robolectric's parser first reads the package with the signature flag masked off. The archive is
 * then opened as a verifying JarFile, and every non-directory entry outside META-INF is read in
 * full so that its signers become known. The archive counts as signed only when all such entries
 * carry the same certificate array, and the encodings of those certificates become the
 * PackageInfo's signatures. Any difference, unsigned entry, entry-less archive or read error
 * yields null.
 */
package com.renralia.companion.host;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

import java.io.InputStream;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * The device's reading of an APK's signatures, which Robolectric's archive parser lacks (it reads
 * the manifest, but its verifier fails on signed archives): for GET_SIGNATURES the signers are those
 * that java.util.jar verifies on every entry, and an unsigned or mixed archive gives null, as the
 * device's parser refuses it.
 */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class ArchiveHost extends ShadowApplicationPackageManager {
    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String archiveFilePath, int flags) {
        // The flag is masked off so the parent never handles signatures itself; they are filled in
        // below only when the caller asked for them.
        PackageInfo info = super.getPackageArchiveInfo(archiveFilePath, flags & ~PackageManager.GET_SIGNATURES);
        if (info == null || (flags & PackageManager.GET_SIGNATURES) == 0) {
            return info;
        }
        Certificate[] signers = null;
        // The second argument turns verification on, so each entry that is read is checked against
        // the archive's signature files.
        try (JarFile jar = new JarFile(archiveFilePath, true)) {
            byte[] buffer = new byte[8192];
            for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
                JarEntry entry = entries.nextElement();
                // META-INF holds the manifest and the signature files themselves, which are not
                // signed entries, so they are left out of the comparison.
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) {
                    continue;
                }
                try (InputStream in = jar.getInputStream(entry)) {
                    while (in.read(buffer) != -1) {
                        // reading the whole entry verifies it
                    }
                }
                // JarFile knows an entry's certificates only after its stream has reached the end;
                // an entry read short would report null here.
                Certificate[] certificates = entry.getCertificates();
                // Example: entries A and B signed by [c1], then a third entry that is unsigned or
                // signed by [c2], gives null at the third entry.
                if (certificates == null || (signers != null && !Arrays.equals(signers, certificates))) {
                    return null;
                }
                signers = certificates;
            }
            // No entry was compared, as in an archive holding only directories and META-INF files.
            if (signers == null) {
                return null;
            }
            info.signatures = new Signature[signers.length];
            for (int i = 0; i < signers.length; i++) {
                info.signatures[i] = new Signature(signers[i].getEncoded());
            }
        } catch (Exception e) {
            // Any failure to open or verify the archive, such as a SecurityException from an
            // altered entry, is reported as an unreadable archive.
            return null;
        }
        return info;
    }
}
