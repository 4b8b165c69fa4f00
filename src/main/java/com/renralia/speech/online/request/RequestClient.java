/*
 * Implemented by BaseRequest; callers send audio, then call stop for the final result or cancel to
 * end without one.
 */
package com.renralia.speech.online.request;

/**
 * A recognition request to the speech server: audio goes out, results come back to its
 * RecognizerCallback.
 */
public interface RequestClient {
    void connect();

    void sendAudio(byte[] frame);

    /** The audio has ended; the final result follows. */
    void stop();

    void cancel();

    Object getReadyState();
}
