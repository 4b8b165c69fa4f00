package com.renralia.android.wearable.internal;

/**
 * Type of Wearable.INTERNAL_API. No call is made through it.
 */
public interface InternalApi {
}
