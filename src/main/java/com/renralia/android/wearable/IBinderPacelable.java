/*
 * Wraps one IBinder so it can travel as a Parcelable: writeToParcel writes it as a strong binder,
 * and CREATOR reads it back the same way.
 */
package com.renralia.android.wearable;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Carries an IBinder in a Bundle, e.g. the listener service binder handed to the EventHandler.
 */
public class IBinderPacelable implements Parcelable {

    public static final Parcelable.Creator<IBinderPacelable> CREATOR = new Parcelable.Creator<IBinderPacelable>() {
        @Override
        public IBinderPacelable createFromParcel(Parcel source) {
            // Reads the one field writeToParcel wrote; adding a field needs the same order on both
            // sides.
            return new IBinderPacelable(source.readStrongBinder());
        }

        @Override
        public IBinderPacelable[] newArray(int size) {
            return new IBinderPacelable[size];
        }
    };

    public final IBinder binder;

    public IBinderPacelable(IBinder binder) {
        this.binder = binder;
    }

    public IBinder getBinder() {
        return binder;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStrongBinder(binder);
    }
}
