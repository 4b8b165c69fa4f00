package com.iflytek.cloud;

/** Stand-in for iFlytek's speech SDK (com.iflytek.cloud): the parameter names the app sets. */
public class SpeechConstant {
    public static final String LANGUAGE = "language";
    public static final String ACCENT = "accent";
    public static final String VAD_BOS = "vad_bos";
    public static final String AUDIO_SOURCE = "audio_source";
}
