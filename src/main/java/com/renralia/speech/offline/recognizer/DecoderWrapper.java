/*
 * Wraps one native recognizer taken from an OfflineRecognizerModel and forwards start, audio
 * frames, finish, interrupt and disabling of silence detection to it. The constructor registers
 * the event handler, so native events reach the caller. Each operation checks for a null
 * recognizer and only logs, in debug builds, when it is null. After release, later calls therefore
 * do nothing, and finish returns null. release gives the recognizer back to the model that created
 * it.
 */
package com.renralia.speech.offline.recognizer;

import android.util.Log;

import com.renralia.be.speech.recognizer.jni.OnlineRecognizer;
import com.renralia.be.speech.recognizer.jni.RecognizerEventInterface;
import com.renralia.speech.util.SpeechConfig;

public class DecoderWrapper {
	private static final String TAG =
			DecoderWrapper.class.getName();

	private OnlineRecognizer recognizer = null;
	private RecognizerEventInterface eventHandler = null;
	private OfflineRecognizerModel model = null;
	
	/**
	 * model.createRecognizer() runs before the null checks, so a null model ends in a
	 * NullPointerException, not the RuntimeException below.
	 */
	public DecoderWrapper(RecognizerEventInterface eventHandler,
			OfflineRecognizerModel model ) {
		this.eventHandler = eventHandler;
		this.recognizer = model.createRecognizer();
        this.model = model;
		if (this.eventHandler == null || this.recognizer == null
				|| this.model == null) {
			throw new RuntimeException(TAG + " is not correctly instantiate.");
		}
		this.recognizer.SetRecognizerEventHandler(eventHandler);
	}
	
	public void start() {
		if (recognizer == null)	{
			if (SpeechConfig.DEBUG)
				Log.d(TAG, "onlineRecognizer is not available, invalid operation: start decoder");
		} else {
            recognizer.StartDecoding();
		}
	}
	
	/**
	 * An empty array returns before the native call; otherwise the whole array length is passed as
	 * the frame count.
	 */
	public void feedFrames(short[] frames) {
		if (recognizer == null)	{
			if (SpeechConfig.DEBUG)
				Log.d(TAG, "onlineRecognizer is not available, invalid operation: send speech frame");
		} else {
			if (frames.length == 0) return;
			recognizer.ReceiveFramesAsShort(frames, frames.length);
		}
	}
	
	public String finish() {
		String transcript = null;
		// returns null when no recognizer is available
		if (recognizer == null)	{
			if (SpeechConfig.DEBUG)
				Log.d(TAG, "onlineRecognizer is not available, invalid operation: end decoder");
		} else {
			transcript = recognizer.FinishDecoding();
		}
		return transcript;
	}
	
	public void disableSilenceDetection() {
		if (recognizer == null)	{
			if (SpeechConfig.DEBUG)
				Log.d(TAG, "onlineRecognizer is not available, invalid operation: disable silence detection");
		} else {
			recognizer.DisableSilenceDetection();
		}
	}
	
	public void interrupt() {
		if (recognizer == null)	{
			if (SpeechConfig.DEBUG)
				Log.d(TAG, "onlineRecognizer is not available, invalid operation: interrupt decoder");
		} else {
            recognizer.InterruptDecoding();
		}
	}
	
	/**
	 * Nulling the field means a second release does nothing, and every later call turns into a
	 * logged no-op.
	 */
	public void release() {
		if (recognizer != null) {
            model.releaseRecognizer(recognizer);
			recognizer = null;
		}
	}
	
	
}
