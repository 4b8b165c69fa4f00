/*
 * The common supertype of every call result, so generic code can always read the outcome of a
 * call.
 */
package com.renralia.android.common.api;

/**
 * Result of an API call; every result carries the {@link Status} of the call.
 */
public interface Result {
    Status getStatus();
}
