/*
 * Callbacks that EndPointerStream uses to report each frame's loudness and where detected speech
 * starts and ends.
 */
package com.renralia.speech.audio;

public interface EndPointerListener {
    public void onDecibels(float decibels);
    public void onSpeechStart();
    public void onSpeechEnd();
}
