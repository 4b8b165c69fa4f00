package com.renralia.android.location.internal;

/**
 * Type of LocationApi.LOCATION_INTERNAL. No call is made through it.
 */
public interface LocationApiInterface {
}
