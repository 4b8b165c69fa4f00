/*
 * Checks whether a collection is null or empty.
 */
package com.renralia.watch.common;

import java.util.Collection;

/**
 * Collection checks.
 */
public class CollectionUtil {

    /**
     * True for null or no elements.
     */
    public static boolean isEmpty(Collection<?> collection) {
        // Null is treated the same as an empty collection.
        return collection == null || collection.isEmpty();
    }
}
