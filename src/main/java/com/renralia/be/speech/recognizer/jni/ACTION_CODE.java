/*
 * Six action codes whose declaration order is their native number: GetActionCodeString passes
 * ordinal(), so GARBAGE is 0 and VOICE_ACTIONS is 5.
 */
package com.renralia.be.speech.recognizer.jni;

/**
 * What a decoded sentence asks for; each code stands in the transcript as a token of its own
 * (GrammarCompiler.GetActionCodeString).
 */
public enum ACTION_CODE {
  GARBAGE, CALL, CALL_NUM, SMS, OPEN_APP, VOICE_ACTIONS
}
