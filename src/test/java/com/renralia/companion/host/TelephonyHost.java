package com.renralia.companion.host;

import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.ITelephony;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelephonyManager;

/**
 * The device's telephony services where Robolectric serves none: the hidden telephony binder, the
 * release's own interface whose calls do nothing (it has no endCall), and the text messages'
 * subscription, the default one.
 */
public final class TelephonyHost {
    private TelephonyHost() {
    }

    @Implements(TelephonyManager.class)
    public static class Phone extends ShadowTelephonyManager {
        @Implementation
        protected static ITelephony getITelephony() {
            return new ITelephony.Default();
        }
    }

    @Implements(SmsManager.class)
    public static class Sms extends ShadowSmsManager {
        @Implementation
        protected int getSubscriptionId() {
            return getDefaultSmsSubscriptionId();
        }
    }
}
