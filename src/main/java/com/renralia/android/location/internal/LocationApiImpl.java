package com.renralia.android.location.internal;

/**
 * The instance behind LocationApi.LOCATION_INTERNAL. No call is made through it.
 */
public class LocationApiImpl implements LocationApiInterface {
}
