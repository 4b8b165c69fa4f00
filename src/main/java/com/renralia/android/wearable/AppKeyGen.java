/*
 * Derives an app's identity key from the SHA-1 digest of the public key in its first signing
 * certificate. getAppKey checks a per-package timed cache first; otherwise it reads the package's
 * signatures from PackageManager and passes the first to getSignatureDigest. That method checks a
 * per-Signature LRU cache before parsing the certificate with the shared X.509 factory and hashing
 * the encoded key. The resulting hex string and the package name go to AppKey.of.
 */
package com.renralia.android.wearable;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.LruCache;

import com.renralia.log.Logger;
import com.renralia.wear.util.TimedCache;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class AppKeyGen {
    private static final LruCache<Signature, String> digestCache = new LruCache(100);
    /**
     * Stays null if the X.509 factory cannot be created; the failure is only logged.
     */
    private static CertificateFactory certFactory;
    private static final TimedCache<String> packageDigests = new TimedCache(100);

    static {
        try {
            certFactory = CertificateFactory.getInstance("X.509");
        } catch (CertificateException e) {
            Logger.debug("AppKeyGen", "init certificate factory failed.", e);
        }

    }

    /**
     * Throws NameNotFoundException for a package that is not installed, and
     * IllegalArgumentException when the package has no first signature or no digest can be made;
     * only signatures[0] is used.
     */
    public static AppKey getAppKey(Context context, String packageName) throws PackageManager.NameNotFoundException {
        String signature = packageDigests.get(packageName);
        if (signature == null) {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(packageName, 64);
            if (pInfo != null && pInfo.signatures != null && pInfo.signatures.length != 0 && pInfo.signatures[0] != null) {
                signature = getSignatureDigest(pInfo.signatures[0]);
                if (signature == null) {
                    throw new IllegalArgumentException("Fail to get signature digest: " + packageName);
                }

                // Stored with a 5000L lifetime, so repeated lookups for the same package skip
                // PackageManager for that span.
                packageDigests.put(packageName, signature, 5000L);
            } else {
                throw new IllegalArgumentException("Fail to get signature: " + packageName);
            }
        }

        return AppKey.of(packageName, signature);
    }

    /**
     * Returns null, rather than throwing, for null or empty data and for any parse failure, which
     * is logged.
     */
    private static PublicKey parsePublicKey(byte[] certData) {
        PublicKey publicKey = null;

        try {
            InputStream stream = null;
            if (certData != null && certData.length != 0) {
                stream = new ByteArrayInputStream(certData);
                X509Certificate certificate = (X509Certificate) certFactory.generateCertificate(stream);
                publicKey = certificate.getPublicKey();
                stream.close();
            }
        } catch (Exception e) {
            Logger.warn("AppKeyGen", "Fail to get public key.", e);
        }

        return publicKey;
    }

    private static String getSignatureDigest(Signature signature) {
        String digest = digestCache.get(signature);
        if (digest == null) {
            // Only the encoded public key is hashed, so two certificates carrying the same key
            // give the same digest.
            byte[] publicKey = parsePublicKey(signature.toByteArray()).getEncoded();

            try {
                MessageDigest md = MessageDigest.getInstance("SHA1");
                digest = toHex(md.digest(publicKey));
                digestCache.put(signature, digest);
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException("Not found the proper crypto", e);
            }
        }

        return digest;
    }

    private static String toHex(byte[] bytes) {
        if (bytes == null) {
            return null;
        } else {
            int length = bytes.length;
            StringBuilder builder = new StringBuilder(length * 2);

            // %02x on a negative byte adds 256, so -1 becomes ff and 10 becomes 0a; a 20-byte
            // SHA-1 result gives 40 characters.
            for (int i = 0; i < length; ++i) {
                builder.append(String.format("%02x", new Object[]{Byte.valueOf(bytes[i])}));
            }

            return builder.toString();
        }
    }
}
