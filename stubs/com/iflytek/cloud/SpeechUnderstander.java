package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.renralia.standin.ToneSpeech;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for iFlytek's spoken understanding (com.iflytek.cloud.SpeechUnderstander), which no
 * registry serves: called members only. It hears the 16 kHz PCM that writeAudio gives with
 * ToneSpeech; on stop it tells onEndOfSpeech, then onResult with what Semantics makes of the
 * sentence, on the main thread (onError when nothing was heard).
 */
public class SpeechUnderstander {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<String, String> parameters = new HashMap<String, String>();
    private SpeechUnderstanderListener listener;
    private ToneSpeech.Ear ear;

    public static SpeechUnderstander createUnderstander(Context context, final InitListener initListener) {
        SpeechUnderstander understander = new SpeechUnderstander();
        if (initListener != null) {
            understander.main.post(() -> initListener.onInit(ErrorCode.SUCCESS));
        }
        return understander;
    }

    /**
     * Parameters are only stored and nothing here reads them, whereas iFlytek's understander
     * applies language, accent, vad_bos and audio_source to its session.
     */
    public boolean setParameter(String key, String value) {
        parameters.put(key, value);
        return true;
    }

    public synchronized boolean isUnderstanding() {
        return listener != null;
    }

    /**
     * Unlike iFlytek's, no recording starts, and onBeginOfSpeech and onVolumeChanged are never
     * called; sound comes only through writeAudio.
     */
    public synchronized int startUnderstanding(SpeechUnderstanderListener listener) {
        this.listener = listener;
        ear = new ToneSpeech.Ear();
        return ErrorCode.SUCCESS;
    }

    /** Takes 16-bit little-endian samples while a session runs. */
    public synchronized int writeAudio(byte[] data, int offset, int length) {
        if (ear == null) {
            return ErrorCode.MSP_ERROR_NO_DATA;
        }
        short[] pcm = new short[length / 2];
        for (int i = 0; i < pcm.length; i++) {
            pcm[i] = (short) ((data[offset + 2 * i] & 0xFF) | data[offset + 2 * i + 1] << 8);
        }
        ear.feed(pcm, pcm.length);
        return ErrorCode.SUCCESS;
    }

    public synchronized void stopUnderstanding() {
        final SpeechUnderstanderListener told = listener;
        final ToneSpeech.Ear heard = ear;
        listener = null;
        ear = null;
        if (told == null) {
            return;
        }
        main.post(() -> {
            if (!heard.heardSound()) {
                told.onError(new SpeechError(ErrorCode.MSP_ERROR_NO_DATA, "您好像没有说话哦"));
                return;
            }
            told.onEndOfSpeech();
            told.onResult(new UnderstanderResult(Semantics.understand(heard.text())));
        });
    }

    public synchronized void cancel() {
        listener = null;
        ear = null;
    }
}
