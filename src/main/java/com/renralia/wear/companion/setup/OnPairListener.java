/*
 * Callback through which EventHandler hands each bond message to ConnectDeviceFragment.
 */
package com.renralia.wear.companion.setup;

import android.os.Message;

interface OnPairListener {
    public void onPair(Message msg);
}
