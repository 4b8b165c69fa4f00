/*
 * Plain constants that name the task kinds; no data or behaviour is attached to them here.
 */
package com.renralia.speech;

/**
 * The kinds of task SpeechService runs.
 */
public enum RecognitionTaskType {
    HOTWORD, ONLINE, OFFLINE, MIX, RECORD_ONLY
}
