/*
 * Java side of a native decoder: every method passes the handle swigCPtr, with this, to
 * recognizerJNI, which does the work. An instance comes only from
 * RecognizerModel.createRecognizer, which wraps a nonzero handle, and
 * RecognizerModel.deleteRecognizer takes the handle back through getCPtr.
 */
package com.renralia.be.speech.recognizer.jni;

/**
 * The engine's decoder: it takes frames of 16 kHz samples, tells its event handler of silence and
 * partial results, and gives the transcript when decoding finishes.
 */
public class OnlineRecognizer {
  private long swigCPtr;

  OnlineRecognizer(long cPtr) {
    swigCPtr = cPtr;
  }

  protected static long getCPtr(OnlineRecognizer obj) {
    // Gives 0 for a null recognizer rather than throwing.
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  public void SetRecognizerEventHandler(RecognizerEventInterface handler) {
    recognizerJNI.OnlineRecognizer_SetRecognizerEventHandler(swigCPtr, this, handler);
  }

  public void StartDecoding() {
    recognizerJNI.OnlineRecognizer_StartDecoding(swigCPtr, this);
  }

  public void ReceiveFramesAsShort(short[] frames, int count) {
    // count says how many samples of frames are passed on; the array itself goes as it is.
    recognizerJNI.OnlineRecognizer_ReceiveFramesAsShort(swigCPtr, this, frames, count);
  }

  public String FinishDecoding() {
    return recognizerJNI.OnlineRecognizer_FinishDecoding(swigCPtr, this);
  }

  public void DisableSilenceDetection() {
    recognizerJNI.OnlineRecognizer_DisableSilenceDetection(swigCPtr, this);
  }

  public void InterruptDecoding() {
    recognizerJNI.OnlineRecognizer_InterruptDecoding(swigCPtr, this);
  }
}
