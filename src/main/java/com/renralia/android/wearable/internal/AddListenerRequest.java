/*
 * Parcelable request that carries a type code, a listener callback and optional IntentFilters
 * across a binder. The wire layout is the int type, a strong binder, a filter count, then the
 * typed filter array only when the count is positive. The parcel constructor and writeToParcel
 * must keep this order in step.
 */
package com.renralia.android.wearable.internal;

import android.content.IntentFilter;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.renralia.android.common.internal.safeparcel.SafeParcelable;

public final class AddListenerRequest implements SafeParcelable {

  public static final Parcelable.Creator<AddListenerRequest> CREATOR = new Parcelable.Creator<AddListenerRequest>() {
    @Override
    public AddListenerRequest createFromParcel(Parcel parcel) {
      return parse(parcel);
    }

    @Override
    public AddListenerRequest[] newArray(int size) {
      return arrayOf(size);
    }

    public AddListenerRequest parse(Parcel parcel) {
      return new AddListenerRequest(parcel);
    }

    public AddListenerRequest[] arrayOf(int size) {
      return new AddListenerRequest[size];
    }
  };
  public final int type;
  public final WearableListener callback;
  public final IntentFilter[] filters;

  /**
   * Reads fields in exactly the order writeToParcel writes them. A null binder gives a null
   * callback, and a count of zero or less leaves filters null, so an empty array sent over the
   * parcel arrives as null.
   */
  public AddListenerRequest(Parcel source) {
    IntentFilter[] intentFiltersLocal = null;
    this.type = source.readInt();
    IBinder binder = source.readStrongBinder();
    this.callback = binder != null ? WearableListener.Stub.asInterface(binder)
        : null;
    int i = source.readInt();
    if (i > 0) {
      intentFiltersLocal = new IntentFilter[i];
      source.readTypedArray(intentFiltersLocal, IntentFilter.CREATOR);
    }

    this.filters = intentFiltersLocal;
  }

  /**
   * Local requests always get type 1; the registration object itself serves as the callback and
   * supplies the filters.
   */
  public AddListenerRequest(ListenerRegistration addListenerInternal) {
    this.type = 1;
    this.callback = addListenerInternal;
    this.filters = addListenerInternal.getFilters();
  }

  public IBinder getListenerBinder() {
    return this.callback != null ? this.callback.asBinder() : null;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int i) {
    dest.writeInt(this.type);
    dest.writeStrongBinder(getListenerBinder());
    // The count is written even for null filters so the reader knows whether a typed array
    // follows.
    dest.writeInt(this.filters == null ? 0 : this.filters.length);
    if (this.filters != null && this.filters.length > 0) {
      dest.writeTypedArray(this.filters, i);
    }
  }
}
