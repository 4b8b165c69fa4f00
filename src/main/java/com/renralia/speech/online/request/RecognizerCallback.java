package com.renralia.speech.online.request;

import com.renralia.speech.ErrorCode;

/**
 * Receives results, partial results, errors with an ErrorCode, and stop notifications from a
 * request.
 */
public abstract interface RecognizerCallback
{
  public abstract void onResult(String paramString1, boolean paramBoolean, String paramString2);

  public abstract void onPartialResult(String paramString);

  public abstract void onRecognized(String paramString);

  public abstract void onError(ErrorCode paramErrorCode, String paramString);

  public abstract void onStop();
}
