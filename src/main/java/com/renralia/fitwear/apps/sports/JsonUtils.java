/*
 * Maps between org.json objects and beans by reflection over public set, get and is methods,
 * deriving each key from the method name, so setStep pairs with key "step". parseJsonList calls
 * parseJson for each string, which builds a JSONObject and hands it to toBean; any failure yields
 * null, and parseJsonList drops those entries. Every method is static synchronized, so all calls
 * share one lock on the class.
 */
package com.renralia.fitwear.apps.sports;

import android.util.Log;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class JsonUtils {

    /**
     * JSON object to bean, or null on failure.
     */
    public static final synchronized <T> T toBean(JSONObject jObject, Class<T> clz) {
        T obj = null;
        try {
            // Needs a public no-argument constructor; if this throws, the catch below returns
            // null.
            obj = clz.newInstance();
            // getMethods returns public methods only, including inherited ones.
            for (Method m : clz.getMethods()) {
                if (m.getName().startsWith("set")) {
                    String field = m.getName().substring(3);
                    // Drops "set" and lowercases the first letter, e.g. setCalories gives key
                    // "calories".
                    field = field.substring(0, 1).toLowerCase() + field.substring(1);

                    if (jObject.has(field)) {
                        // The raw JSON value is passed as is, so a type the setter cannot take
                        // throws, and the catch discards the whole bean rather than only that
                        // field.
                        m.invoke(obj, jObject.get(field));
                    } else {
                        // A missing key for a non-boolean setter is skipped and the field keeps
                        // its default; for a boolean setter the key "isX" is read instead, and
                        // JSONObject.get throws when that key is also absent, so the whole result
                        // becomes null.
                        if (m.getParameterTypes()[0].getName().equals("boolean")) {
                            // E.g. setActive with no "active" key looks up "isActive".
                            field = field.substring(0, 1).toUpperCase() + field.substring(1);
                            field = "is" + field;
                            m.invoke(obj, jObject.get(field));
                        }

                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("JsonUtils", e.getMessage());
            obj = null;
        }
        return obj;
    }

    /**
     * Bean to JSON object.
     */
    public static final synchronized <T> JSONObject toJson(T bean) {
        JSONObject object = new JSONObject();
        for (Method m : bean.getClass().getMethods()) {
            // getClass exists on every object and is excluded so no "class" key is written.
            if (m.getName().startsWith("get") && !m.getName().equals("getClass")) {
                try {
                    String field = m.getName().substring(3);
                    field = field.substring(0, 1).toLowerCase() + field.substring(1);
                    // A getter that throws is logged and skipped; the other keys are still
                    // written.
                    object.put(field, m.invoke(bean));
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d("JsonUtils", e.getMessage());
                }
            } else if (m.getName().startsWith("is")) {
                try {
                    String field = m.getName();
                    // The "is" prefix is kept, e.g. isActive gives key "isActive", the same key
                    // toBean falls back to.
                    field = field.substring(0, 1).toLowerCase() + field.substring(1);
                    object.put(field, m.invoke(bean));
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d("JsonUtils", e.getMessage());
                }
            }
        }
        Log.d("object parse josn:", object.toString());
        return object;
    }

    /**
     * Parse json string to object.
     */
    public static synchronized <T> T parseJson(String json, Class<T> clz) {
        T result = null;
        try {
            JSONObject obj = new JSONObject(json);
            return toBean(obj, clz);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only when the string is not valid JSON; it always returns null here.
        return result;
    }

    /**
     * Parse json string list to object list, skipping null and empty strings.
     */
    public static synchronized <T> List<T> parseJsonList(List<String> jsons, Class<T> clz) {
        List<T> result = new CopyOnWriteArrayList();
        for (String json : jsons) {
            // Null and empty strings are skipped before parsing, and null results are not added,
            // so the list can be shorter than the input.
            if (json != null && !json.equals("")) {
                T item = parseJson(json, clz);
                if (item != null) {
                    result.add(item);
                }
            }
        }
        return result;
    }
}
