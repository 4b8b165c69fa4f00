/*
 * Declares LocationMarker, an empty interface with no methods to implement.
 */
package com.renralia.android.location;

public interface LocationMarker {
}
