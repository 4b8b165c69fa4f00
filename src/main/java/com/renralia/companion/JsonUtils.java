/*
 * Parses a JSON string into an object of the given class with fastjson, logging the error and
 * returning null instead of throwing when parsing fails.
 */
package com.renralia.companion;

import android.util.Log;

import com.alibaba.fastjson.JSON;

public class JsonUtils {
    public static final <T> T parse(String content, Class<T> cls) {

        T object = null;
        try {
            object = JSON.parseObject(content, cls);
        } catch (Exception exception) {
            Log.e("JSONs", "Fail to parse the string " + content + "\n" + exception.getMessage(), exception);
        }

        return object;
    }
}
