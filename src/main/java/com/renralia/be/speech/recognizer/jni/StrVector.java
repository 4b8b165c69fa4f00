/*
 * Java handle to a native string list made in the constructor; add appends through recognizerJNI,
 * and getCPtr passes the handle on, with 0 for null.
 */
package com.renralia.be.speech.recognizer.jni;

/**
 * A native list of strings, owned through swigCPtr like the speex wrapper's.
 */
public class StrVector {
  private long swigCPtr;

  public StrVector() {
    swigCPtr = recognizerJNI.new_StrVector();
  }

  protected static long getCPtr(StrVector obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  public void add(String value) {
    recognizerJNI.StrVector_add(swigCPtr, this, value);
  }
}
