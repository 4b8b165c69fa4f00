/*
 * Callback type the decoder calls; every method body is empty, so an event a subclass does not
 * override is ignored.
 */
package com.renralia.be.speech.recognizer.jni;

/**
 * The decoder's events; a subclass overrides the ones it wants.
 */
public class RecognizerEventInterface {
  public void OnSilenceDetected(int millisInterval) {
  }

  public void OnShortPauseDetected(int startPauseMillis) {
  }

  public void OnPartialResult(String partialResult, String fakePartialResult) {
  }
}
