/*
 * Single callback for reporting that silence was detected in audio.
 */
package com.renralia.speech;

public interface SilenceListener {
    void onSilenceDetected();
}
