/*
 * Parcels a status code together with a list of data items and a list of data events. A query
 * fills the items and a change notification fills the events. Both lists go through
 * writeTypedList, so each element is written with its own writeToParcel. A null list reads back as
 * null, not as an empty list.
 */
package com.renralia.android.wearable.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.renralia.android.common.internal.safeparcel.SafeParcelable;

import java.util.List;

/**
 * Carries a status code with data items (a query result) or data events (a change
 * notification) across the binder. Either list may be null.
 */
public class DataHolder implements SafeParcelable {

    public static final Parcelable.Creator<DataHolder> CREATOR = new Parcelable.Creator<DataHolder>() {
        @Override
        public DataHolder createFromParcel(Parcel source) {
            // Read in the order writeToParcel writes: status code, items, events. A null list
            // was written as -1 and reads back as null.
            int statusCode = source.readInt();
            // createTypedArrayList uses each element type's CREATOR, and a null entry written by
            // writeTypedList reads back as null.
            List<DataItemParcelable> items = source.createTypedArrayList(DataItemParcelable.CREATOR);
            List<DataEventParcelable> events = source.createTypedArrayList(DataEventParcelable.CREATOR);
            return new DataHolder(statusCode, items, events);
        }

        @Override
        public DataHolder[] newArray(int size) {
            return new DataHolder[size];
        }
    };

    private final int statusCode;
    private final List<DataItemParcelable> items;
    private final List<DataEventParcelable> events;

    public DataHolder(int statusCode, List<DataItemParcelable> items, List<DataEventParcelable> events) {
        this.statusCode = statusCode;
        // The lists are kept by reference, not copied, so later changes by the caller show through
        // the getters.
        this.items = items;
        this.events = events;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public List<DataItemParcelable> getItems() {
        return items;
    }

    public List<DataEventParcelable> getEvents() {
        return events;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(statusCode);
        // Items must be written before events to match the order CREATOR reads them.
        dest.writeTypedList(items);
        dest.writeTypedList(events);
    }
}
