/*
 * Declares an empty interface; LocationApi's LOCATION_MARKER field is typed as LocationTag.
 */
package com.renralia.android.location;

public interface LocationTag {
}
