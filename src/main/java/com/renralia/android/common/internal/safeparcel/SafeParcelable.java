/*
 * Marker interface that adds no members to Parcelable, so implementers supply all of the parceling
 * themselves.
 */
package com.renralia.android.common.internal.safeparcel;

import android.os.Parcelable;

public interface SafeParcelable extends Parcelable {
}
