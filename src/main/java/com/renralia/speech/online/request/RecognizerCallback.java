/*
 * A listener handed to each request constructor. It has hooks for partial text, results flagged as
 * fake or not with fixed content, final recognition, coded errors and stopping.
 */
package com.renralia.speech.online.request;

import com.renralia.speech.ErrorCode;

public abstract interface RecognizerCallback
{
  public abstract void onResult(String partialResult, boolean isFake, String fixedContent);

  public abstract void onPartialResult(String text);

  public abstract void onRecognized(String result);

  public abstract void onError(ErrorCode errorCode, String message);

  public abstract void onStop();
}
