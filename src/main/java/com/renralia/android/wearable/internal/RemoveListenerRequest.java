/*
 * Carries one listener across the binder as a raw binder: writeToParcel sends the callback's
 * binder, and CREATOR wraps the binder it reads back into a WearableListener.
 */
package com.renralia.android.wearable.internal;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.renralia.android.common.internal.safeparcel.SafeParcelable;

/**
 * Asks the service to remove a listener added with {@link AddListenerRequest}; the listener is
 * identified by its binder.
 */
public final class RemoveListenerRequest implements SafeParcelable {

    public static final Parcelable.Creator<RemoveListenerRequest> CREATOR = new Parcelable.Creator<RemoveListenerRequest>() {
        @Override
        public RemoveListenerRequest createFromParcel(Parcel source) {
            IBinder binder = source.readStrongBinder();
            // A null binder leaves callback null.
            return new RemoveListenerRequest(binder != null
                    ? WearableListener.Stub.asInterface(binder) : null);
        }

        @Override
        public RemoveListenerRequest[] newArray(int size) {
            return new RemoveListenerRequest[size];
        }
    };

    public final WearableListener callback;

    public RemoveListenerRequest(WearableListener callback) {
        this.callback = callback;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the binder is written, so the receiving side gets the same binder the listener was
        // added with; a null callback is sent as a null binder.
        dest.writeStrongBinder(callback != null ? callback.asBinder() : null);
    }
}
