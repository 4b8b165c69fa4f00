/*
 * Compile-time constants: when a switch is false, javac drops the code it guards, such as
 * OneboxRecognizer's DEBUG logging. TAG_PREFIX starts log tags such as BaseRequest's.
 */
package com.renralia.speech.util;

/**
 * Build-time switches of the speech service.
 */
public class SpeechConfig {
    public static final boolean DEBUG = false;
    public static final boolean DEBUG_HOTWORD = false;
    /** Speech binds only while the host app com.renralia.baiding is installed. */
    public static final boolean CHECK_HOST_APP = true;
    public static final boolean SAVE_OFFLINE_AUDIO = false;
    public static final boolean saveAudio = false;
    public static final String TAG_PREFIX = "Speech.";
    public static final String LOG_TAG_PREFIX = TAG_PREFIX;
    public static final int VERBOSE_LEVEL = 1;
}
