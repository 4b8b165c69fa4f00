/*
 * Collects a path, a byte payload and named assets for one data item. The setters return the
 * builder so calls can chain, and the path is fixed at construction.
 */
package com.renralia.android.asset;

import com.renralia.android.wearable.DataItemAsset;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class DataItemBuilder {
    private byte[] data;
    private String path;
    private Map<String, DataItemAsset> assets;

    public DataItemBuilder(String path) {
        assets = new HashMap<>();
        this.path = path;
        this.data = null;
    }

    public final DataItemAsset getAsset(String key) {
        return assets.get(key);
    }

    /**
     * An existing asset under the same key is replaced.
     */
    public final DataItemBuilder putAsset(String key, DataItemAsset value) {
        assets.put(key, value);
        return this;
    }

    public final DataItemBuilder setData(byte[] data) {
        this.data = data;
        return this;
    }

    /**
     * Return the path of the data.
     */
    public final String getPath() {
        return path;
    }

    /**
     * Return the payload of the data.
     */
    public final byte[] getData() {
        // Returns the stored array itself, so changes made to it show through later calls.
        return data;
    }

    /**
     * Return the assets map.
     */
    public final Map<String, DataItemAsset> getAssets() {
        // Copies into a new map before wrapping it, so the result is a snapshot that later
        // putAsset or clearAssets calls do not change.
        Map<String, DataItemAsset> map = new HashMap<>();
        map.putAll(assets);
        return Collections.unmodifiableMap(map);
    }

    public void clearAssets() {
        assets.clear();
    }
}
