/*
 * Java side of a native detector: the constructor creates the native object, and each method
 * forwards to hotwordJNI with the stored handle, passing this along.
 */
package com.renralia.be.speech.hotword.jni;

/**
 * The engine's hotword detector: it takes frames of 16 kHz samples and tells its handler when it
 * hears the keyword.
 */
public class HotwordController {
  /**
   * Holds the native object address returned by new_HotwordController and passed to every
   * hotwordJNI call. Nothing here reassigns it after construction.
   */
  private long swigCPtr;

  public HotwordController() {
    swigCPtr = hotwordJNI.new_HotwordController();
  }

  public void SetHotwordEventHandler(HotwordEventInterface handler) {
    hotwordJNI.HotwordController_SetHotwordEventHandler(swigCPtr, this, handler);
  }

  public void StartDetecting() {
    hotwordJNI.HotwordController_StartDetecting(swigCPtr, this);
  }

  public void SendSpeechFrame(short[] data, int count) {
    hotwordJNI.HotwordController_SendSpeechFrame(swigCPtr, this, data, count);
  }

  public void EndDetecting() {
    hotwordJNI.HotwordController_EndDetecting(swigCPtr, this);
  }
}
