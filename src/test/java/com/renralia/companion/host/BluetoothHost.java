package com.renralia.companion.host;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothPan;
import android.bluetooth.BluetoothProfile;
import android.media.AudioManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowBluetoothA2dp;

/**
 * The device's Bluetooth, where Robolectric's shadows fall short: the A2DP profile's hidden
 * disconnect call, the Bluetooth SCO stream (6), which its audio manager lacks, and the PAN
 * profile's tethering switch, which it has no proxy for.
 */
public final class BluetoothHost {
    private BluetoothHost() {
    }

    /** Disconnects a connected device, as the system's Bluetooth service would. */
    @Implements(BluetoothA2dp.class)
    public static class A2dp extends ShadowBluetoothA2dp {
        @Implementation
        protected boolean disconnect(BluetoothDevice device) {
            if (getConnectionState(device) != BluetoothProfile.STATE_CONNECTED) {
                return false;
            }
            addDevice(device, BluetoothProfile.STATE_DISCONNECTED);
            return true;
        }
    }

    /** The SCO stream's volume, beside the streams of Robolectric's audio manager. */
    @Implements(AudioManager.class)
    public static class Audio extends ShadowAudioManager {
        private static final int STREAM_BLUETOOTH_SCO = 6;
        private int scoVolume = 7;

        @Implementation
        @Override
        protected int getStreamVolume(int stream) {
            return stream == STREAM_BLUETOOTH_SCO ? scoVolume : super.getStreamVolume(stream);
        }

        @Implementation
        @Override
        protected void setStreamVolume(int stream, int index, int flags) {
            if (stream == STREAM_BLUETOOTH_SCO) {
                scoVolume = index;
            } else {
                super.setStreamVolume(stream, index, flags);
            }
        }
    }

    /** The tethering switch that the system's PAN service keeps, off until it is turned on. */
    @Implements(BluetoothPan.class)
    public static class Pan {
        private boolean tethering;

        @Implementation
        protected boolean isTetheringOn() {
            return tethering;
        }

        @Implementation
        protected void setBluetoothTethering(boolean value) {
            tethering = value;
        }
    }
}
