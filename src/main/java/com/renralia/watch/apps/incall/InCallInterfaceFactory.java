/*
 * Picks the call-control implementation by platform level: Lollipop (API 21) and newer get
 * SilentCallAction, and older releases get LegacyCallController.
 */
package com.renralia.watch.apps.incall;

import android.content.Context;
import android.os.Build;

public class InCallInterfaceFactory {

    public static InCallInterface create(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return new SilentCallAction(context);
        } else {
            return new LegacyCallController(context);
        }
    }

}
