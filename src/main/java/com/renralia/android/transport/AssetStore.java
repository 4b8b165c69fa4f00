/*
 * Stores asset files named by the URL-safe base64 SHA-1 digest of their content plus ".asset",
 * under the app's files dir in one directory per app key, with system packages sharing one. Assets
 * come in as byte arrays, as file descriptors first copied into the cache dir, or as files already
 * in the cache dir that are moved in. Each newly stored file gets a record saved through
 * AssetStorage, and gc deletes files together with their records. A single instance is set by init
 * and cleared by release, so getInstance returns null outside that span.
 */
package com.renralia.android.transport;

import android.content.Context;
import android.os.ParcelFileDescriptor;
import android.util.Base64;

import com.renralia.android.asset.AssetRef;
import com.renralia.android.storage.AssetStorage;
import com.renralia.android.util.SystemAppWhitelist;
import com.renralia.android.wearable.AppKey;
import com.renralia.android.wearable.Asset;
import com.renralia.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Set;

public class AssetStore {

    private final Context context;
    /**
     * Set by init and cleared by release; every caller of getInstance depends on init having run
     * first.
     */
    private static AssetStore instance;

    AssetStore(Context context) {
        this.context = context;
    }

    public static void init(Context context) {
        instance = new AssetStore(context);
    }

    public static void release() {
        instance = null;
    }

    public static AssetStore getInstance() {
        return instance;
    }

    /**
     * Returns null both for an id that cannot form a plain file name and for an asset absent from
     * disk. The lookup creates the app's asset directory as a side effect of getAssetDir.
     */
    public File getAssetFile(AssetRef ref) {
        if (!isValidAssetId(ref.digest.getId())) {
            return null;
        }
        File fs = assetFileOf(ref.appKey, ref.digest.getId());
        if (!fs.exists()) {
            fs = null;
        }
        return fs;
    }

    /**
     * Reads to end of stream in 256 KiB chunks so the digest covers every byte; any exception,
     * including a read error, is logged and yields null.
     */
    public static String computeDigest(InputStream is) {
        String ret = null;
        try {
            DigestInputStream dis = new DigestInputStream(is, sha1Digest());
            byte[] tmp = new byte[256 * 1024];
            // The empty body is intended: each read feeds the bytes into the digest.
            while (dis.read(tmp) >= 0) {}
            ret = encodeBase64(dis.getMessageDigest().digest());
        } catch (Exception e) {
            Logger.debug("assetService", "get digest from stream failed.", e);
        }
        return ret;
    }

    public static String digestBytes(byte[] data) {
        return encodeBase64(sha1Digest().digest(data));
    }

    /**
     * URL-safe, unpadded and unwrapped, so a 20-byte SHA-1 becomes a 27-character id that uses '-'
     * and '_' and never '/', which would split a path.
     */
    public static String encodeBase64(byte[] data) {
        return new String(Base64.encode(data, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP));
    }

    public static MessageDigest sha1Digest() {
        try {
            return MessageDigest.getInstance("SHA1");
        } catch (NoSuchAlgorithmException e) {
            // Turned into an unchecked exception, so callers such as digestBytes need no handling.
            throw new IllegalStateException("Not found the proper crypto", e);
        }
    }

    /**
     * Returns null when the asset is missing or invalid, or when opening fails; the failure is
     * only logged.
     */
    public ParcelFileDescriptor openFd(AssetRef ref) {
        ParcelFileDescriptor fd = null;
        File fs = getAssetFile(ref);
        if (fs != null && fs.exists()) {
            try {
                fd = ParcelFileDescriptor.open(fs, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (IOException e) {
                Logger.debug("assetService", "get fd by asset failed.", e);
            }
        }
        return fd;
    }

    public File getCacheFile(String filename) {
        return new File(context.getCacheDir(), filename);
    }

    /**
     * Returns only the refs whose files were actually deleted; a null set gives an empty result,
     * and refs whose file is absent or cannot be removed keep their records.
     */
    public Set<AssetRef> gc(Set<AssetRef> assetIds) {
        long start = System.currentTimeMillis();
        Logger.debug("assetService", "start assets gc.");
        Set<AssetRef> succeededSet = new HashSet<AssetRef>();
        if (assetIds != null) {
            for (AssetRef assetId : assetIds) {
                boolean isDeleted = deleteAsset(assetId);
                if (isDeleted) {
                    succeededSet.add(assetId);
                }
            }
        }
        Logger.debug("assetService", "assets gc finished, purge " + succeededSet.size() + " assets, elapse " + (System.currentTimeMillis() - start) + " ms.");
        return succeededSet;
    }

    private boolean deleteAsset(AssetRef ref) {
        boolean ret = false;
        String assetId = ref.digest.getId();
        File fs = assetFileOf(ref.appKey, assetId);
        // The record is removed only after the file is gone, so a failed delete leaves file and
        // record consistent.
        if (fs.exists() && fs.delete()) {
            AssetStorage.getInstance().deleteRecord(ref);
            Logger.debug("assetService", "delete an asset success, asset id = " + assetId);
            ret = true;
        } else {
            Logger.debug("assetService", "delete an asset failed, asset id = " + assetId);
        }
        return ret;
    }

    /**
     * The id is the digest of the data, so identical bytes under one app key map to the same file
     * and the second write is skipped.
     */
    public String setAssetFromBytes(AppKey appKey, byte[] data) {
        String digest = digestBytes(data);
        return writeAssetBytes(AssetRef.create(appKey, digest), data);
    }

    /**
     * Precedence is digest, then inline data, then descriptor; a given digest is returned without
     * checking the file exists, and an asset with none of the three gives null.
     */
    public String resolveAssetId(AppKey appKey, Asset a) {
        String aid = null;
        if (a.getDigest() != null) {
            aid = a.getDigest();
        } else if (a.getData() != null) {
            aid = setAssetFromBytes(appKey, a.getData());
        } else if (a.getFd() != null) {
            aid = setAssetFromFd(appKey, a.getFd());
        }
        return aid;
    }

    /**
     * Accepts only an id that forms a plain file name and a source whose canonical path lies
     * inside the cache dir. Otherwise, or when the move fails, it returns null and leaves the
     * source file in place.
     */
    public String setAssetFromFile(AssetRef ref, File fromFile) {
        String assetId = ref.digest.getId();
        if (!isValidAssetId(assetId) || !isInCacheDir(fromFile)) {
            Logger.warn("assetService", "rejected asset file " + fromFile + ", asset id = " + assetId);
            return null;
        }
        File toFile = assetFileOf(ref.appKey, assetId);
        // An existing file wins: the incoming copy is deleted and the id is still returned as
        // stored, without a new record.
        if (!toFile.exists()) {
            if (!fromFile.renameTo(toFile)) {
                Logger.warn("assetService", "set an asset failed, asset id = " + assetId);
                return null;
            }
            // Saved only after a successful move, so a failed rename never leaves a record without
            // a file.
            AssetStorage.getInstance().saveRecord(AssetRef.create(ref.appKey, assetId));
        } else {
            fromFile.delete();
            Logger.debug("assetService", "asset conflict! asset id = " + assetId);
        }
        return assetId;
    }

    /**
     * Writes nothing if the file already exists. The id is returned unless the write fails, which
     * gives null.
     */
    public String writeAssetBytes(AssetRef ref, byte[] data) {
        // Existence is the only check; the id in the ref is not compared against the data's
        // digest.
        File fs = assetFileOf(ref.appKey, ref.digest.getId());
        if (!fs.exists()) {
            try {
                FileOutputStream fos = new FileOutputStream(fs);
                try {
                    fos.write(data);
                    Logger.debug("assetService", "set an asset success, asset id = " + ref.digest.getId());
                } finally {
                    fos.close();
                }
                // Reached only after close succeeds; a failing close also goes to the catch block.
                AssetStorage.getInstance().saveRecord(AssetRef.create(ref.appKey, ref.digest.getId()));
            } catch (IOException e) {
                Logger.debug("assetService", "set an asset failed, asset id = " + ref.digest.getId(), e);
                // Removes a partial file, since a leftover would make the next call see the asset
                // as existing and skip the write.
                fs.delete();
                return null;
            }
        } else {
            Logger.warn("assetService", "asset conflict! asset id = " + ref.digest.getId());
        }
        return ref.digest.getId();
    }

    /**
     * Names the copy from the current time and the stream's hash code, e.g. "1700000000000@12345";
     * copies 4 KiB at a time until read returns -1.
     */
    private File copyStreamToFile(InputStream is) throws IOException {
        File cacheAsset = new File(context.getCacheDir(), System.currentTimeMillis() + "@" + is.hashCode());
        OutputStream os = new FileOutputStream(cacheAsset);
        try {
            byte[] tmp = new byte[4096];
            int len = -1;
            while ((len = is.read(tmp)) >= 0) {
                os.write(tmp, 0, len);
            }
            os.flush();
        } finally {
            os.close();
        }
        return cacheAsset;
    }

    private String setAssetFromFd(AppKey appKey, ParcelFileDescriptor fd) {
        Logger.debug("assetService", "setAsset fd : " + fd);
        String ret = null;
        File tmp = null;
        try {
            // The descriptor's content is copied first because the digest, and so the target name,
            // is only known after reading it all.
            tmp = copyStreamToFile(new ParcelFileDescriptor.AutoCloseInputStream(fd));
            String digest = computeDigest(new FileInputStream(tmp));
            File fs = assetFileOf(appKey, digest);
            if (!fs.exists()) {
                if (!tmp.renameTo(fs)) {
                    throw new RuntimeException("Fail to rename " + tmp + " to " + fs);
                }
                AssetStorage.getInstance().saveRecord(AssetRef.create(appKey, digest));
            }
            // The digest is returned even when a file with it already existed and the copy was
            // discarded.
            ret = digest;
        } catch (Exception e) {
            Logger.debug("assetService", "set asset from fd failed.", e);
        } finally {
            // The temporary copy is no longer needed once it was moved or rejected
            if (tmp != null) {
                tmp.delete();
            }
        }
        return ret;
    }

    /**
     * For example "abc" becomes "abc.asset".
     */
    private static String assetFileName(String assetId) {
        return assetId + ".asset";
    }

    /**
     * Rejects null and NUL, then any id containing a separator: "../x" gives "../x.asset", whose
     * getName is "x.asset", so the comparison fails.
     */
    private static boolean isValidAssetId(String assetId) {
        if (assetId == null || assetId.indexOf('\0') >= 0) {
            return false;
        }
        String name = assetFileName(assetId);
        return new File(name).getName().equals(name);
    }

    /**
     * Canonical paths resolve ".." and links; the trailing separator keeps a sibling such as
     * "cache2" from matching and excludes the cache dir itself. An I/O error counts as outside.
     */
    private boolean isInCacheDir(File file) {
        try {
            String base = context.getCacheDir().getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    // System packages share the directory "0"; other apps get one per app key
    private File getAssetDir(AppKey appKey) {
        // For other apps the name is the AppKey's hash code in decimal, which may be negative,
        // e.g. "-42"; keys with equal hash codes share a directory.
        String dirName = SystemAppWhitelist.isSystemPackage(appKey.packageName) ? "0" : appKey.hashCode() + "";
        File storageDir = new File(new File(context.getFilesDir(), "assets"), dirName);
        // Called on every lookup, so each path computation ensures the directory exists; the
        // result is not checked.
        storageDir.mkdirs();
        return storageDir;
    }

    private File assetFileOf(AppKey appKey, String assetId) {
        return new File(getAssetDir(appKey), assetFileName(assetId));
    }
}
