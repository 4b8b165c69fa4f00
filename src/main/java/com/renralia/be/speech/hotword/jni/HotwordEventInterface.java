/*
 * A base event type whose callback receives the detection score and does nothing by default.
 */
package com.renralia.be.speech.hotword.jni;

/**
 * The hotword detector's event; a subclass overrides it.
 */
public class HotwordEventInterface {
  public void OnHotwordDetected(int score) {
  }
}
