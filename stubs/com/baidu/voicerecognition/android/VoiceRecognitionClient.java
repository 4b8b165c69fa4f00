package com.baidu.voicerecognition.android;

import android.content.Context;

/**
 * Stand-in for Baidu's voice recognition client, which no registry serves: called members only.
 * The app only hands it its API keys, which it keeps.
 */
public class VoiceRecognitionClient {
    private static VoiceRecognitionClient instance;
    private String apiKey;
    private String secretKey;

    public static synchronized VoiceRecognitionClient getInstance(Context context) {
        if (instance == null) {
            instance = new VoiceRecognitionClient();
        }
        return instance;
    }

    public void setTokenApis(String apiKey, String secretKey) {
        this.apiKey = apiKey;
        this.secretKey = secretKey;
    }
}
