/*
 * Java handle to a native Speex encoder or decoder, created through speexJNI from a band, a
 * quality and a mode. The handle owns the native object, which delete or finalize frees once.
 */
package com.renralia.be.streaming.speex;

public class SpeexWrapper {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected SpeexWrapper(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(SpeexWrapper obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    // Clearing swigCMemOwn before the native free and zeroing the pointer make repeated calls
    // no-ops.
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        speexJNI.delete_SpeexWrapper(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public SpeexWrapper(SpeexBand band, int quality, SpeexWrapperMode mode) {
    this(speexJNI.new_SpeexWrapper(band.swigValue(), quality, mode.swigValue()), true);
  }

  public int Encode(short[] samples, byte[] encodedBytes, int sampleCount) {
    return speexJNI.SpeexWrapper_Encode(swigCPtr, this, samples, encodedBytes, sampleCount);
  }

  public int GetInputFrameSize() {
    return speexJNI.SpeexWrapper_GetInputFrameSize(swigCPtr, this);
  }

  public int GetOutputFrameSize() {
    return speexJNI.SpeexWrapper_GetOutputFrameSize(swigCPtr, this);
  }

  static {
    // Loads the native library before any speexJNI method can run.
    System.loadLibrary("speex_jni");
  }
}
