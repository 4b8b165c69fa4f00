/*
 * Converts between JSON text and beans: parsing goes through the companion JsonUtils, writing uses
 * fastjson directly.
 */
package com.renralia.watch.common;

import com.alibaba.fastjson.JSON;

/**
 * JSON to and from beans with fastjson.
 */
public class JsonUtils {

    /**
     * Null when the text does not parse (the failure is logged).
     */
    public static <T> T fromJson(String json, Class<T> cls) {
        return com.renralia.companion.JsonUtils.parse(json, cls);
    }

    public static String toJson(Object object) {
        // Writes with fastjson's default settings.
        return JSON.toJSONString(object);
    }
}
