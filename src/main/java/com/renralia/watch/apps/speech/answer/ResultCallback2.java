/*
 * Receives asynchronous answers from SpeechResults.fetch and its wrappers.
 */
package com.renralia.watch.apps.speech.answer;

/**
 * Gets an answer's JSON, or null when the answer could not be had. Called from worker threads.
 */
public interface ResultCallback2 {
    /**
     * Implementations must move to the main thread themselves before touching UI.
     */
    void onResult(String json);
}
