/*
 * Builds the dictation variant of the online recognizer. createClient returns a DictationRequest
 * aimed at the same /websocket/asr path that AsrRecognizer uses. Partial results, continuous mode
 * and grammar are not passed to this client, so those setters have no effect on it.
 */
package com.renralia.speech.online.recognizer;

import android.content.Context;
import android.util.Log;

import com.renralia.speech.RecognitionEventListener;
import com.renralia.speech.online.request.DictationRequest;
import com.renralia.speech.online.request.RequestClient;
import com.renralia.speech.util.SpeechConfig;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * 基于在线的听写识别器
 */
public class VoiceInputRecognizer extends OnlineRecognizer2 {

    private static final String TAG = SpeechConfig.TAG_PREFIX + VoiceInputRecognizer.class.getName();

    private String appKey;

    public VoiceInputRecognizer(Context context,
                                String appKey,
                                RecognitionEventListener listener, String partner) {
        super(context, listener, partner);

        this.appKey = appKey;
    }

    @Override
    protected RequestClient createClient() {
        // When the recognizer comes from OnlineRecognizerFactory, the response timeout passed here
        // is 0; the other values are read from the base class at start.
        return new DictationRequest(buildUri(),
                appKey,
                getDeviceId(),
                getLocation(),
                getCallback(),
                getVadTimeout(),
                getConnectTimeout(),
                getResponseTimeout(),
                getNetworkType());
    }

    private URI buildUri() {
        URI uri = null;

        try {
            StringBuilder builder = new StringBuilder();
            builder.append("ws://")
                    .append(getHost())
                    .append("/websocket/asr?")
                    .append("partner=")
                    .append(getPartner());

            uri = new URI(builder.toString());
        } catch (URISyntaxException e) {
            if (SpeechConfig.DEBUG) {
                Log.e(TAG, e.getMessage(), e);
            }
        }

        return uri;
    }
}
