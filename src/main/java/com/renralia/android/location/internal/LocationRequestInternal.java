/*
 * Parcelable request for location updates that carries no fields: writing stores nothing and
 * reading returns a fresh instance, so the two sides stay in step.
 */
package com.renralia.android.location.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.renralia.android.common.internal.safeparcel.SafeParcelable;

/**
 * A request for location updates as passed to the location service. The service sends every
 * update to every requester, so the request carries no parameters.
 */
public class LocationRequestInternal implements SafeParcelable {

    public static final Parcelable.Creator<LocationRequestInternal> CREATOR = new Parcelable.Creator<LocationRequestInternal>() {
        @Override
        public LocationRequestInternal createFromParcel(Parcel source) {
            // Consumes nothing, so the presence flag handled by LocationServiceInterface.Stub is
            // all a request adds to a parcel.
            return new LocationRequestInternal();
        }

        @Override
        public LocationRequestInternal[] newArray(int size) {
            return new LocationRequestInternal[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so the contents flags are 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
