/*
 * Builds the recognition-only variant of the online recognizer. When the base class starts a
 * session it calls createClient, which assembles a BasicRequest from the WebSocket URI and the
 * settings held by the base class.
 */
package com.renralia.speech.online.recognizer;

import android.content.Context;
import android.util.Log;

import com.renralia.speech.RecognitionEventListener;
import com.renralia.speech.online.request.BasicRequest;
import com.renralia.speech.online.request.RequestClient;
import com.renralia.speech.util.SpeechConfig;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * 在线语音识别器，仅进行语音识别
 */
public class AsrRecognizer extends OnlineRecognizer2 {

    private String appKey;

    public AsrRecognizer(Context context,
                                String appKey,
                                RecognitionEventListener listener, String partner) {
        super(context, listener, partner);

        this.appKey = appKey;
    }

    @Override
    protected RequestClient createClient() {
        // Every value is read from the base class when start calls this, so setters called later
        // only affect the next session; getCallback hands this recognizer to the client as its
        // callback.
        BasicRequest client = new BasicRequest(buildUri(),
                appKey,
                getDeviceId(),
                getLocation(),
                getCallback(),
                getVadTimeout(),
                getConnectTimeout(),
                getResponseTimeout(),
                getNetworkType());

        client.setPartialResults(isPartialResults());
        client.setContinuous(isContinuous());
        client.setGrammar(getGrammar());

        return client;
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
                Log.e("HllSemanticRecognizer", e.getMessage(), e);
            }
        }

        return uri;
    }
}
