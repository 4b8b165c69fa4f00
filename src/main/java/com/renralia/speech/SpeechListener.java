package com.renralia.speech;

/**
 * Callbacks from SpeechManager; all of them are delivered on the main thread.
 */
public interface SpeechListener {
	/** Notify the speechclient service is ready to be used for microphone input. */
	public void onReady();

	public void onHotword();

	public void onError(ErrorCode error, String additionData);

	public void onBeginOfSpeech();

	public void onEndOfSpeech();

	public void onFinalResult(String response, boolean bestResultN, String bestResultNType);

	public void onIntermediateResult(String text);

	public void onResult(String text);

	public void onRmsChanged(double rmsdB);

}
