/*
 * Builds a PutDataRequest from a URI or path plus a private DataMap that the caller fills through
 * getDataMap. asPutDataRequest walks that map and moves every Asset found at any depth into the
 * request under a flattened key. It then serializes what remains as the request's data and returns
 * the same request object held since construction.
 */
package com.renralia.android.wearable;

import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 生成 {@link PutDataRequest}。{@link DataMap} 中的 {@link Asset} 值会被提取出来，单独放入请求。
 */
public class PutDataBuilder {

    private final PutDataRequest request;
    private final DataMap dataMap;

    /**
     * Entries go into a fresh DataMap via putAll, so keys added later through getDataMap land only
     * in the builder's map.
     */
    private PutDataBuilder(PutDataRequest request, DataMap initialDataMap) {
        this.request = request;
        dataMap = new DataMap();
        if (initialDataMap != null) {
            dataMap.putAll(initialDataMap);
        }
    }

    /**
     * 从给定数据项建立请求，复制其 DataMap。
     */
    public static PutDataBuilder fromDataMapRequest(DataItem input) {
        return new PutDataBuilder(PutDataRequest.createFromUri(input.getUri()), input.getDataMap());
    }

    /**
     * 使用给定 URI 建立一个新的数据项请求。
     */
    public static PutDataBuilder fromUri(Uri uri) {
        return new PutDataBuilder(PutDataRequest.createFromUri(uri), null);
    }

    /**
     * 使用给定路径建立一个新的数据项请求。
     */
    public static PutDataBuilder fromPath(String path) {
        return new PutDataBuilder(PutDataRequest.create(path), null);
    }

    /**
     * 返回请求的 URI。
     */

    public Uri getUri() {
        return request.getUri();
    }

    /**

     * 返回可直接修改的 {@link DataMap}。
     */
    public DataMap getDataMap() {
        return dataMap;
    }

    /**
     * 递归查找 DataMap 中的 Asset，以带前缀的键放入 assets，并从所在的 DataMap 中移除这些 Asset 值。

     */
    private static void extractAssets(DataMap dataMap, Map<String, Asset> assets,
                                      String assetKeyPrefix) {
        ArrayList<String> keysToRemove = new ArrayList<String>();
        for (String key : dataMap.keySet()) {
            String assetKey = assetKeyPrefix + key;
            Object obj = dataMap.get(key);
            if (obj instanceof Asset) {
                assets.put(assetKey, (Asset) obj);
                keysToRemove.add(key);
            } else if (obj instanceof DataMap) {
                // Nested keys are joined with "_@_": an Asset under key "b" inside a DataMap
                // stored under "a" becomes "a_@_b".
                extractAssets((DataMap) obj, assets, assetKey + "_@_");
            } else if (obj instanceof List) {
                List<?> list = (List<?>) obj;
                for (int ii = 0; ii < list.size(); ii++) {
                    if (list.get(ii) instanceof DataMap) {
                        // List entries add the index and "_#_": an Asset at key "c" in the DataMap
                        // at index 2 of list "a" becomes "a_@_2_#_c". List elements that are not
                        // DataMaps are never searched.
                        extractAssets((DataMap) list.get(ii), assets, assetKey
                                + "_@_" + ii + "_#_");
                    }
                }
            }
        }
        // Removal waits until iteration ends so the key set is not changed while it is being
        // walked.
        for (String key : keysToRemove) {
            dataMap.remove(key);
        }
    }

    /**
     * 生成包含数据和提取出的 Asset 的请求。
     */
    public PutDataRequest asPutDataRequest() {
        Map<String, Asset> assets = new HashMap<String, Asset>();
        extractAssets(dataMap, assets, "");
        // Runs after extraction, so the serialized bytes hold no Asset values; the builder's map
        // keeps those entries removed afterwards.
        byte[] bytes = dataMap.toByteArray();
        request.setData(bytes);
        for (String key : assets.keySet()) {
            request.putAsset(key, assets.get(key));
        }
        return request;
    }
}
