/*
 * Checked exception for recognizer initialization failures; creating one logs a fixed message when
 * SpeechConfig.DEBUG is set.
 */
package com.renralia.speech.offline.recognizer;

import android.util.Log;

import com.renralia.speech.util.SpeechConfig;

public class ModelInitException extends Exception {
	public ModelInitException() {
		if (SpeechConfig.DEBUG) {
			Log.d("ModelInitException",
					"Error occurs during the initialization of recognizer.");
		}
	}
}
