/*
 * Owns the native model handle made in the constructor from the given files and flags;
 * createRecognizer and deleteRecognizer pass it to recognizerJNI with the decoder's own handle.
 */
package com.renralia.be.speech.recognizer.jni;

/**
 * A loaded decoding model; it makes the decoders that run on it.
 */
public class RecognizerModel {
  private long swigCPtr;

  public RecognizerModel(String model, String graph, String words, String nnetConfig, String name,
                         String cmvn, String vadConfig, String nnetType, boolean online, boolean endpoint) {
    swigCPtr = recognizerJNI.new_RecognizerModel(model, graph, words, nnetConfig, name, cmvn, vadConfig,
        nnetType, online, endpoint);
  }

  public OnlineRecognizer createRecognizer() {
    long cPtr = recognizerJNI.RecognizerModel_createRecognizer(swigCPtr, this);
    // A zero handle from native code becomes null, so a caller must check before using the
    // decoder.
    return (cPtr == 0) ? null : new OnlineRecognizer(cPtr);
  }

  public void deleteRecognizer(OnlineRecognizer recognizer) {
    // getCPtr turns a null recognizer into a 0 handle.
    recognizerJNI.RecognizerModel_deleteRecognizer(swigCPtr, this, OnlineRecognizer.getCPtr(recognizer));
  }
}
