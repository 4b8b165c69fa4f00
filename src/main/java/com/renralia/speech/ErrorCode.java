/*
 * BaseRequest maps a server error code to one of these by name; an unknown name becomes
 * NETWORK_ERROR.
 */
package com.renralia.speech;

/**
 * Why a recognition ended without a result; its name is what the watch is told.
 */
public enum ErrorCode {
    SYSTEM_ERROR, NO_SPEECH, NO_NETWORK, NETWORK_ERROR, AUDIO_ERROR, LONG_SPEECH, BEGIN_OF_SPEECH_SILENCE_TOO_LONG
}
