/*
 * Intercepts Parcel.writeByteArray. Ordinary arrays go to the real method unchanged. An array that
 * holds a marshalled parcel is instead unmarshalled into a scratch parcel, and that parcel's data
 * is appended after an int giving the array's length.
 */
package com.renralia.companion.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.os.Parcel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowParcel;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The device's Parcel where Robolectric's keeps no bytes: a byte array that holds a marshalled
 * parcel (Robolectric marshals with Java serialization) is laid out as on a device, its length and
 * then that parcel's data, so that a reader placed just after the length reads the parcel's values,
 * as the incall handler does.
 */
@Implements(Parcel.class)
public class ParcelHost extends ShadowParcel {
    @RealObject
    private Parcel parcel;

    @Implementation
    protected void writeByteArray(byte[] b, int offset, int len) {
        // A marshalled parcel is recognised by the two bytes that open a Java serialization
        // stream; null arrays, arrays shorter than two bytes and all other arrays take the
        // unchanged path.
        if (b == null || len < 2 || b[offset] != (byte) 0xAC || b[offset + 1] != (byte) 0xED) {
            reflector(ParcelReflector.class, parcel).writeByteArray(b, offset, len);
            return;
        }
        // The scratch parcel holds the decoded values, and appendFrom copies all of its data, from
        // 0 to its size, right after the length.
        Parcel image = Parcel.obtain();
        image.unmarshall(b, offset, len);
        // The int written is len, the size of the serialized bytes, which need not equal the size
        // of the data appended after it.
        parcel.writeInt(len);
        parcel.appendFrom(image, 0, image.dataSize());
        image.recycle();
    }

    /**
     * Lets the override reach Parcel's own writeByteArray, bypassing this shadow, for the arrays
     * it does not rewrite.
     */
    @ForType(Parcel.class)
    interface ParcelReflector {
        @Direct
        void writeByteArray(byte[] b, int offset, int len);
    }
}
