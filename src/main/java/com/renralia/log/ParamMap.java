/*
 * Stores string-keyed values in insertion order by forwarding every Map call to one private
 * LinkedHashMap, so iteration and toString follow the order in which entries were first added.
 * Keyed writes go through putEntry, which put calls after casting the key, and LogEvent builds on
 * this to lay out its fields in a fixed order.
 */
package com.renralia.log;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * 保持插入顺序的 key-value 集合, 所有操作委托给内部的 LinkedHashMap。
 */
public class ParamMap implements Map {

    private final Map<String, Object> map = new LinkedHashMap<String, Object>();

    @Override
    public Object put(Object k, Object v) {
        // A key that is not a String fails here with ClassCastException before the map is touched.
        return putEntry((String) k, v);
    }

    @Override
    public void clear() {
        map.clear();
    }

    @Override
    public boolean containsKey(Object key) {
        return map.containsKey(key);
    }

    @Override
    public boolean containsValue(Object value) {
        return map.containsValue(value);
    }

    @Override
    public Set<Entry<String, Object>> entrySet() {
        return map.entrySet();
    }

    @Override
    public Object get(Object key) {
        return map.get(key);
    }

    @Override
    public boolean isEmpty() {
        return map.isEmpty();
    }

    @Override
    public Set<String> keySet() {
        return map.keySet();
    }

    public Object putEntry(String key, Object value) {
        return map.put(key, value);
    }

    @Override
    public void putAll(Map t) {
        map.putAll(t);
    }

    @Override
    public Object remove(Object key) {
        return map.remove(key);
    }

    @Override
    public int size() {
        return map.size();
    }

    @Override
    public Collection<Object> values() {
        return map.values();
    }

    @Override
    public boolean equals(Object o) {
        // Equality is decided by the inner map, which matches any Map holding the same entries.
        return o == this || map.equals(o);
    }

    @Override
    public int hashCode() {
        return map.hashCode();
    }

    @Override
    public String toString() {
        return map.toString();
    }
}
