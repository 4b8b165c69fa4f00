/*
 * Builds the request for each recognition from the parent's shared settings plus this class's own
 * optional fields. Because the fields are read only when a request is built, setters take effect
 * only for requests created after them. buildUri puts the host and partner into a WebSocket URL.
 */
package com.renralia.speech.online.recognizer;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.renralia.speech.RecognitionEventListener;
import com.renralia.speech.online.request.RequestClient;
import com.renralia.speech.online.request.SignedRequest;
import com.renralia.speech.util.SpeechConfig;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Online recognizer of the mix task: a signed request, answered with the semantic result. It must extend OnlineRecognizer2 directly and override none of its callbacks: the mix
 * recognizer tells its callers apart by their class.
 */
public class OneboxRecognizer extends OnlineRecognizer2 {
    private static final String TAG = OneboxRecognizer.class.getName();

    private String appId;
    private String version;
    private String source;
    private String extra;
    private String channel;
    private String output;

    public OneboxRecognizer(Context context, String appId, RecognitionEventListener listener, String partner) {
        super(context, listener, partner);
        this.appId = appId;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setOutput(String output) {
        this.output = output;
    }

    @Override
    protected RequestClient createClient() {
        // A fresh request is built on each call from the parent's getters, so every recognition
        // gets its own request.
        SignedRequest client = new SignedRequest(buildUri(),
                appId,
                getDeviceId(),
                getLocation(),
                getCallback(),
                getVadTimeout(),
                getConnectTimeout(),
                getResponseTimeout(),
                getNetworkType());

        client.setPartialResults(isPartialResults());
        client.setContinuous(isContinuous());
        // The grammar is passed as the task.
        client.setTask(getGrammar());
        // Channel and device version are passed even when null. Output, source and extra are set
        // only when non-empty, so otherwise the request keeps its own value.
        client.setChannel(channel);
        if (!TextUtils.isEmpty(output)) {
            client.setOutput(output);
        }
        client.setDeviceVersion(version);
        if (!TextUtils.isEmpty(source)) {
            client.putParam("source", source);
        }
        if (!TextUtils.isEmpty(extra)) {
            client.putParam("extra", extra);
        }
        return client;
    }

    private URI buildUri() {
        URI uri = null;

        try {
            uri = new URI("ws://" + getHost() + "/websocket/onebox?partner=" + getPartner());
        } catch (URISyntaxException e) {
            if (SpeechConfig.DEBUG) {
                Log.e(TAG, e.getMessage(), e);
            }
        }

        return uri;
    }
}
