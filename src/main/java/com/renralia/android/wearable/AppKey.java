/*
 * Identifies an app by its package name and a signature string, with value equality over both and
 * a bounded cache that returns one shared instance for each equal pair while that pair stays
 * cached.
 */
package com.renralia.android.wearable;

import android.text.TextUtils;
import android.util.LruCache;

public class AppKey {
    /**
     * Holds at most 100 pairs; after eviction, of() can return a different instance for the same
     * pair, so compare keys with equals, not ==.
     */
    private static final LruCache<AppKey, AppKey> instances = new LruCache(100);
    public final String packageName;
    public final String signature;

    private AppKey(String packageName, String signature) {
        if (TextUtils.isEmpty(packageName)) {
            throw new IllegalArgumentException("TextUtils.isEmpty(mPackageName) = true");
        } else if (TextUtils.isEmpty(signature)) {
            throw new IllegalArgumentException("TextUtils.isEmpty(signature) = true");
        } else {
            this.packageName = packageName;
            this.signature = signature;
        }
    }

    public static AppKey of(String packageName, String signature) {
        synchronized (instances) {
            // The constructor runs before the lookup, so a null or empty argument throws even when
            // an equal key is cached.
            AppKey key = new AppKey(packageName, signature);
            AppKey instance = instances.get(key);
            if (instance == null) {
                instances.put(key, instance = key);
            }

            return instance;
        }
    }

    public boolean equals(Object other) {
        return other == this || other instanceof AppKey && this.packageName.equals(((AppKey) other).packageName)
                && this.signature.equals(((AppKey) other).signature);
    }

    public int hashCode() {
        int result = 17;
        result = 37 * result + this.packageName.hashCode();
        return 37 * result + this.signature.hashCode();
    }

    public String toString() {
        return String.format("%s[%s,%s]", AppKey.class.getSimpleName(), this.packageName, this.signature);
    }
}
