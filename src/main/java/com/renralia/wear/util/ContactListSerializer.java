/*
 * Each call takes a pooled Parcel and recycles it in finally. writeValue tags the value with its
 * type, so readValue can rebuild strings, lists and Parcelables when given a class loader that
 * holds their classes.
 */
package com.renralia.wear.util;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns lists (of strings or Parcelables such as contacts) and single Parcelables into bytes for a
 * message to the watch, and lists back, with Parcel's value format at both ends.
 */
public class ContactListSerializer {

    public static byte[] serialize(List<?> list) {
        return marshall(list);
    }

    public static byte[] serialize(Parcelable value) {
        return marshall(value);
    }

    /**
     * The list that serialize(List) wrote; an empty list for no bytes.
     */
    @SuppressWarnings("unchecked")
    public static <T> List<T> deserialize(byte[] data) {
        if (data == null || data.length == 0) {
            return new ArrayList<T>();
        }
        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(data, 0, data.length);
            // unmarshall leaves the read position at the end, so it is reset to 0 before reading.
            parcel.setDataPosition(0);
            // This class's loader lets the Parcelable classes inside be found; bytes that do not
            // hold a List fail this cast.
            return (List<T>) parcel.readValue(ContactListSerializer.class.getClassLoader());
        } finally {
            parcel.recycle();
        }
    }

    private static byte[] marshall(Object value) {
        Parcel parcel = Parcel.obtain();
        try {
            parcel.writeValue(value);
            return parcel.marshall();
        } finally {
            parcel.recycle();
        }
    }
}
