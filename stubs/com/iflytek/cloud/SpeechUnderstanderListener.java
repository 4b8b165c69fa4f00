package com.iflytek.cloud;

import android.os.Bundle;

/** Stand-in for iFlytek's speech SDK (com.iflytek.cloud): a spoken session's events, on the main thread. */
public interface SpeechUnderstanderListener {
    void onResult(UnderstanderResult result);

    void onVolumeChanged(int volume, byte[] data);

    void onEndOfSpeech();

    void onBeginOfSpeech();

    void onError(SpeechError error);

    void onEvent(int eventType, int arg1, int arg2, Bundle obj);
}
