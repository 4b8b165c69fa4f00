/*
 * Pairs an app key with an asset digest as a value object, so references compare, hash and print
 * by both parts together. create wraps a plain digest string in a DataItemAssetParcelable, with
 * that constructor's other two arguments fixed.
 */
package com.renralia.android.asset;

import com.renralia.android.wearable.AppKey;
import com.renralia.android.wearable.DataItemAsset;
import com.renralia.android.wearable.internal.DataItemAssetParcelable;

public class AssetRef {
    public final AppKey appKey;
    public final DataItemAsset digest;

    public AssetRef(AppKey appKey, DataItemAsset digest) {
        this.appKey = appKey;
        this.digest = digest;
    }

    public static AssetRef create(AppKey appKey, String digest) {
        return new AssetRef(appKey,
                new DataItemAssetParcelable(1, digest, null));
    }

    /**
     * Equal only to another AssetRef whose app key and digest are both equal. Both fields must be
     * non-null, or this throws.
     */
    @Override
    public final boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof AssetRef)) {
            return false;
        }
        AssetRef other = (AssetRef) o;
        return appKey.equals(other.appKey)
                && digest.equals(other.digest);
    }

    @Override
    public final int hashCode() {
        // Folds the two fields with the usual 17 and 37 multipliers. It uses the same two values
        // as equals, so equal references hash alike.
        return 37 * (37 * 17 + appKey.hashCode()) + digest.hashCode();
    }

    @Override
    public final String toString() {
        return String.format("AssetRef[appKey=%s,digest=%s]", appKey, digest);
    }
}
