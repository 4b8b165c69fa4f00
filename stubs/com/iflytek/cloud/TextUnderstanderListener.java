package com.iflytek.cloud;

/** Stand-in for iFlytek's speech SDK (com.iflytek.cloud): a typed understanding's result, on the main thread. */
public interface TextUnderstanderListener {
    void onResult(UnderstanderResult result);

    void onError(SpeechError error);
}
