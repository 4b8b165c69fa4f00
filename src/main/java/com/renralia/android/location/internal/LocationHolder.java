/*
 * Provides a class with no members that implements the empty LocationTag interface.
 */
package com.renralia.android.location.internal;

import com.renralia.android.location.LocationTag;

public class LocationHolder implements LocationTag {
}
