/*
 * Keeps string-keyed values in an insertion-ordered map that evicts its oldest key once capacity
 * is passed, and drops an expired entry only when get meets it. Both public methods lock the
 * cache, since the map itself is not synchronized.
 */
package com.renralia.wear.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A small cache whose entries expire after their own time to live; past capacity the oldest entry
 * goes first.
 */
public class TimedCache<V> {
    private final Map<String, Entry<V>> entries;

    public TimedCache(final int capacity) {
        entries = new LinkedHashMap<String, Entry<V>>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Entry<V>> eldest) {
                // Checked after each put: with capacity 2, putting a, b, c removes a, and expired
                // entries still count until they are read.
                return size() > capacity;
            }
        };
    }

    public synchronized V get(String key) {
        Entry<V> entry = entries.get(key);
        if (entry == null) {
            return null;
        }
        // Expiry is inclusive, so a ttl of 0 makes the value unreadable at once.
        if (System.currentTimeMillis() >= entry.expiresAt) {
            entries.remove(key);
            return null;
        }
        return entry.value;
    }

    public synchronized void put(String key, V value, long ttlMillis) {
        // Insertion order ignores updates: putting an existing key replaces its value and expiry
        // but keeps its old place, so it can still be evicted first.
        entries.put(key, new Entry<V>(value, System.currentTimeMillis() + ttlMillis));
    }

    private static class Entry<V> {
        final V value;
        final long expiresAt;

        Entry(V value, long expiresAt) {
            this.value = value;
            this.expiresAt = expiresAt;
        }
    }
}
