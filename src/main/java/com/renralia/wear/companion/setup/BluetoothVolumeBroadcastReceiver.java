/*
 * Forwards the Bluetooth SCO stream's volume to the watch whenever a broadcast finds it changed
 * since the last one seen by this receiver instance.
 */
package com.renralia.wear.companion.setup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.renralia.watch.WatchMessenger;

import java.io.UnsupportedEncodingException;

public class BluetoothVolumeBroadcastReceiver extends BroadcastReceiver {

    private static final int STREAM_BLUETOOTH_SCO = 6;
    /**
     * -1 never equals a real volume, so the first broadcast always sends; the value lasts only as
     * long as this receiver object.
     */
    int previousVolume = -1;

    @Override
    public void onReceive(Context context, Intent intent) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int currentVolume = audioManager.getStreamVolume(STREAM_BLUETOOTH_SCO);
        if (previousVolume != currentVolume) {
            previousVolume = currentVolume;
            // The payload is the stream's new volume as decimal text.
            String volumeData = String.valueOf(currentVolume);
            byte[] data = null;
            try {

            data = volumeData.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // On an encoding failure an empty payload is sent rather than skipping the message.
            if(data == null) {
                data = new byte[0];
            }
            WatchMessenger.getInstance().send("/bluetooth/volume_changed", data);
        }
    }
}
