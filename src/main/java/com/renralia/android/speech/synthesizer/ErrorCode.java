/*
 * Five failure categories, from system and network errors to a synthesizer that is still running.
 */
package com.renralia.android.speech.synthesizer;

public enum ErrorCode {
	SYSTEM_ERROR, NETWORK_ERROR, NO_NETWORK, MEDIA_PLAYER_ERROR, PREVIOUS_SPEECH_SYNTHESIZER_STILL_RUNNING
}
