/*
 * Holds the paths to the encoder, decoder, joiner and tokens files, plus optional hotwords and
 * lexicon, and builds one native RecognizerModel from them during construction. Recognizers are
 * then created from that single model and released back to it. Both createRecognizer and
 * releaseRecognizer therefore rely on the constructor having completed.
 */
package com.renralia.speech.offline.recognizer;

import android.util.Log;

import com.renralia.be.speech.recognizer.jni.OnlineRecognizer;
import com.renralia.be.speech.recognizer.jni.RecognizerModel;
import com.renralia.speech.util.Logger;
import com.renralia.speech.util.SpeechConfig;

public class OfflineRecognizerModel {

	private RecognizerModel model;

	private static  final String TAG = SpeechConfig.TAG_PREFIX + OfflineRecognizerModel.class.getName();

	private String encoder = null;
	private String decoder = null;
	private String joiner = null;
	private String tokens = null;
	private String hotwords = null;
	private String lexicon = null;

	/**
	 * Create a recognizer model
	 * @param modelPath path passed to the native model loader
	 */
	public OfflineRecognizerModel(String encoder, String decoder,
			String joiner,  String tokens,
			String hotwords, String lexicon,
			String modelPath)
	throws ModelInitException {

		model = null;
		try{
			this.encoder = encoder;
			this.decoder = decoder;
			this.joiner = joiner;
			this.tokens = tokens;
			this.hotwords = hotwords;
			this.lexicon = lexicon;


		}catch(Exception e){
			if(SpeechConfig.DEBUG)
				Log.d(TAG, "Cannot load the speech recognition model. " + e.getMessage());
			throw new ModelInitException();
		}
		// Hotwords and lexicon may be null, but if any of the other four paths is null,
		// construction stops before the native model is built.
		if(this.encoder == null || this.decoder == null || this.joiner == null || this.tokens == null){
			throw new ModelInitException();
		}
		loadModel(modelPath);
	}

	
	/** 
	 * Loads the native model; this must happen before any recognizer object is created.
	 */
	private void loadModel(String paramsString) {
		
		Logger.debug(TAG, "Load speech recognition model");
		// The arguments go in this order: the four required paths, then the constructor's
		// modelPath, then lexicon before hotwords, then three fixed trailing values.
		model = new RecognizerModel(this.encoder, this.decoder, this.joiner, this.tokens, paramsString, this.lexicon, this.hotwords, "kNnet", false, true);
		
	}
	
	public OnlineRecognizer createRecognizer(){
		
		return model.createRecognizer();
		
	}
	
	public void releaseRecognizer(OnlineRecognizer recognizer){
		
		// The recognizer should be one returned by createRecognizer, so it goes back to the model
		// that created it.
		model.deleteRecognizer(recognizer);
	}
	
	@Override
	protected void finalize(){
		
		model = null;
		
		Logger.debug(TAG, "Finalize everything in speech recognizer model!");
	}

}
