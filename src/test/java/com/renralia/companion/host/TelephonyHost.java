/*
 * Gives TelephonyManager, under Robolectric, objects for its telephony and SMS interfaces, so app
 * code that calls through them gets an object back instead of failing.
 */
package com.renralia.companion.host;

import android.telephony.TelephonyManager;

import com.android.internal.telephony.ISms;
import com.android.internal.telephony.ITelephony;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelephonyManager;

/**
 * The device's telephony services where Robolectric serves none: the hidden telephony binder and
 * the text messages' one, this release's own interfaces whose calls do nothing (the telephony one
 * has no endCall; the text one names subscription 0 as the preferred one). Static, so that managers
 * made before this shadow keep working.
 */
@Implements(TelephonyManager.class)
public class TelephonyHost extends ShadowTelephonyManager {

    /**
     * Returns a new Default on every call; nothing is cached, so callers share no state.
     */
    @Implementation
    protected static ITelephony getITelephony() {
        return new ITelephony.Default();
    }

    @Implementation
    protected static ISms getSmsService() {
        // The AIDL-generated Default answers each method with its type's default value.
        return new ISms.Default();
    }
}
