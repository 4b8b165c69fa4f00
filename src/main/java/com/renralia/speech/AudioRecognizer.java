/*
 * Contract for a component fed raw audio byte chunks, with start, stop and release lifecycle
 * calls.
 */
package com.renralia.speech;

public interface AudioRecognizer {
    void feedAudio(byte[] data);
    public void start();
    public void stop();
    public void release();
}
