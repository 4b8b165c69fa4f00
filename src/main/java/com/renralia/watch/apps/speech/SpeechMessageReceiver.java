/*
 * Connects a watch to the phone's speech recognizer. Messages arrive by path and start, stop or
 * cancel a session, or deliver raw audio. Audio is converted to short samples and queued for the
 * recognizer, and it can also be kept in a byte buffer so it can be saved. The nested listener
 * receives recognizer callbacks and sends each one back to the watch on a matching "/speech/..."
 * path, resolving call and SMS contacts in the recognized text. The audio queue is shared between
 * incoming messages and the recognizer. The save buffer exists only from a started mixed-mode
 * session until the next flush.
 */
package com.renralia.watch.apps.speech;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.renralia.android.wearable.MessageEvent;
import com.renralia.be.speech.recognizer.jni.ACTION_CODE;
import com.renralia.companion.CompanionApplication;
import com.renralia.companion.R;
import com.renralia.companion.common.DebugLog;
import com.renralia.companion.contacts.ContactManager;
import com.renralia.companion.info.CompanionLocation;
import com.renralia.speech.ErrorCode;
import com.renralia.speech.SpeechListener;
import com.renralia.speech.SpeechManager;
import com.renralia.speech.SpeechService;
import com.renralia.speech.offline.result.ResultBuilder;
import com.renralia.speech.util.ByteUtils;
import com.renralia.speech.util.FileUtils;
import com.renralia.speech.util.SpeechConfig;
import com.renralia.watch.MessageListener;
import com.renralia.watch.WatchMessenger;
import com.renralia.watch.apps.speech.be.HllResponse;
import com.renralia.watch.common.ByteEncoder;
import com.renralia.watch.MessageRouter;
import com.renralia.watch.support.LogManager;
import com.renralia.wear.contacts.ContactBase;
import com.renralia.wear.voicesearch.SpeechParam;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;

public class SpeechMessageReceiver implements MessageListener{
	private static String TAG =  "SpeechMsgReceiver";
	//语音录音队列
	private BlockingQueue<short[]> audioQueue = new LinkedBlockingDeque<short[]>();
    /**
     * Holds a copy of the raw watch bytes only while SpeechConfig.saveAudio is on and a session
     * has started. Null means audio is not being saved.
     */
    private ByteArrayOutputStream audioBuffer = null;
	/**
	 * Registered with SpeechManager in the constructor. Each callback forwards an event to the
	 * watch through watchMessenger.
	 */
	SpeechListener recognizerListener = new SpeechListener() {

		
		// Sets the EMPYT status and a contact-not-found message, then serializes the whole
		// response, so its other fields are kept.
		private  String buildNotFoundResponse(HllResponse hllResponse) {
			hllResponse.status=HllResponse.Status.EMPYT.status;
			HllResponse.ErrorMsg errorMsg = new HllResponse.ErrorMsg();
			errorMsg.desc="未找到此联系人\n请重试";
			hllResponse.errorMsg=errorMsg;
			return JSON.toJSONString(hllResponse);
		}

		// Returns the input unchanged unless it parses as a successful HllResponse whose default
		// task is "public.call" or "public.sms". In those two cases it returns either a
		// contact-list JSON or a not-found response.
		private String postProcessResult(String result) {
			String postProcessedResult = result;
			
			HllResponse hllResponse = null;
			// Parse failures are swallowed. A null hllResponse makes the method return the raw
			// text.
			try {
				hllResponse = JSON.parseObject(result,HllResponse.class);
			} catch (Exception e) {

			}
			
			if(hllResponse != null && hllResponse.isSuccess()){
					String userName = "";
					Map contactFromTask = hllResponse.getDefaultParams();
					List<Map> details = (List<Map>) contactFromTask.get("details");
					String phoneNumberFromTask = "";
					// Name and number are read only from the first details entry, and only when
					// both are present. Otherwise the contact search runs with an empty name.
					if(details != null && !details.isEmpty() && details.size() > 0 && details.get(0).get("name")!= null && details.get(0).get("phoneNumber")!= null){
						userName = details.get(0).get("name").toString();
						phoneNumberFromTask = details.get(0).get("phoneNumber").toString(); 
					}
					ArrayList<ContactBase> contactMatched = new ArrayList<ContactBase>();
					//多联系人
					List<ContactBase> list = ContactManager.getInstance().searchContacts(userName);
					contactMatched.addAll(list);
					
					//电话匹配
					if(!TextUtils.isEmpty(phoneNumberFromTask)){
						if(contactMatched.size() == 0){
							ContactBase contactBase = new ContactBase();
							contactBase.number = phoneNumberFromTask;
							contactMatched.add(contactBase);
							//号码输入
							userName = phoneNumberFromTask;
						}
					}
					// Tasks other than call and SMS keep the original text.
					if("public.call".equals(hllResponse.getDefaultTask())){
						if(contactMatched.isEmpty()){
							postProcessedResult = buildNotFoundResponse(hllResponse);
						}else{
							postProcessedResult = new ResultBuilder(new ContactsJsonTask(contactMatched,ACTION_CODE.CALL,userName)).toJson(); 
						}
						
					}else if("public.sms".equals(hllResponse.getDefaultTask())){
						if(contactMatched.isEmpty()){
							postProcessedResult = buildNotFoundResponse(hllResponse);
						}else{
							postProcessedResult = new ResultBuilder(new SmsContactsJsonTask(contactMatched,ACTION_CODE.SMS,userName)).toJson(); 
						}
					}
				}
			return postProcessedResult;
		}
		@Override
		public void onRmsChanged(double rmsdB) {
		}
		@Override
		public void onHotword() {
			if(DebugLog.enabled)Log.i(TAG, "onStartRecord()");
		}

		@Override
		public void onBeginOfSpeech() {
			if(DebugLog.enabled)Log.i(TAG, "onStopRecord()");
			watchMessenger.send("/speech/on_stop_record");
		}

		@Override
		public void onResult(String result) {
			// Forwards the text as-is, then writes out any saved audio, which ends the save buffer
			// for this session.
			if(DebugLog.enabled)Log.i(TAG, "onSpeechEnd() result:" + result);
			watchMessenger.send("/speech/on_speech_end",result);
			
			flushAudioToFile();
		}

		@Override
		public void onIntermediateResult(String userText) {
			String result = userText;
			if( DebugLog.enabled)
			Log.w(TAG, "speech message receiver result: " + result);
			
			// Replaces one string resource with another in the recognized text before
			// post-processing.
			if(result.contains(context.getString(R.string.haolianluo))){
				
				result =result.replace(context.getString(R.string.haolianluo), context.getString(R.string.fitwear));
				
			}
			
			Log.i("SpeechDebug", "result = " + result);
			
			// Contact resolution runs in this callback. Its output, encoded with ByteEncoder, is
			// what the watch receives on "/speech/on_result".
			String postProcessedResult = postProcessResult(result);
			
			Log.i("SpeechDebug", "postProcessedResult = " + postProcessedResult);
			
			if(DebugLog.enabled)Log.w(TAG, "speech message receiver post processed result: " + postProcessedResult);
			
			watchMessenger.send("/speech/on_result",ByteEncoder.encode(postProcessedResult));
			
		}

		@Override
		public void onReady() {
			if(DebugLog.enabled)Log.i(TAG, "onReady()");
		}

		@Override
		public void onFinalResult(String result, boolean isPartialResult, String fixedContent) {
			// Only fixedContent is forwarded, and only when it is non-empty; result and
			// isPartialResult are not used.
			if(!TextUtils.isEmpty(fixedContent)){
				if(DebugLog.enabled)Log.i(TAG, "onPartialResult() fixedContent: " + fixedContent);
				watchMessenger.send("/speech/on_partial_result",fixedContent);
			}
		}

		@Override
		public void onError(ErrorCode errorCode, String errorMessage) {
			if(DebugLog.enabled)Log.i(TAG, "onError() errorCode : " + errorCode);
			
			// The error is recorded through LogManager before the watch is told. The watch
			// receives the enum's toString.
			LogManager.getInstance().logSpeechError(errorCode,errorMessage);
			
			watchMessenger.send("/speech/on_error",errorCode.toString());
		}

		@Override
		public void onEndOfSpeech() {
			if(DebugLog.enabled)Log.i(TAG, "onCancel()");
			watchMessenger.send("/speech/on_cancel");
		}


		
	};
	
	private WatchMessenger watchMessenger = WatchMessenger.getInstance();
	private Context context;
	
	/**
	 * Registers the last known location and this receiver's listener on the SpeechManager
	 * singleton. The listener reads context, which is set afterwards, whenever text arrives.
	 */
	public SpeechMessageReceiver(){
		SpeechManager.getInstance().setLocation(CompanionLocation.getInstance().getLastLocation());

		SpeechManager.getInstance().setListener(recognizerListener);
		
		context = CompanionApplication.getInstance();

	}
	
	
	@Override
	public void onMessageReceived(MessageRouter.MessageEvent messageEvent) {
		MessageEvent wearMessageEvent = messageEvent.getMessage();
		String path = wearMessageEvent.getPath();
		if(path.equals("/speech/audio")){
			onAudioData(wearMessageEvent);
		}else if(path.equals("/speech/stop_record")){
			stopRecord(wearMessageEvent);
		}else if(path.equals("/speech/cancel")){
			cancelRecord(wearMessageEvent);
		}else if(path.equals("/speech/start_record")){
			startRecord(wearMessageEvent);
		}
	}
	
	private void startRecord(MessageEvent wearMessageEvent){
		// Drops chunks left over from the previous session before the recognizer starts reading
		// the queue again.
		audioQueue.clear();
		CompanionLocation.getInstance().refresh();
		
		// The payload is decoded with the platform default charset and first tried as a JSON
		// SpeechParam carrying versionCode and startMode. If any step throws, the raw text is used
		// as the mode, so a plain "start_mode_with_semantic" payload also selects a mode.
		String mode = new String(wearMessageEvent.getData());
		try{
		    SpeechParam param = JSON.parseObject(mode,SpeechParam.class);
		    SpeechManager.getInstance().setVersionCode(Integer.toString(param.versionCode));
		    mode = param.startMode;
		}catch(Exception e){
		}
		// Only the with-result mode can set started to true, from startMixWithQueue's return
		// value. So only that mode prepares the save buffer.
		boolean started = false;
		if(isOnlyVoiceResultMode(mode)){
			SpeechManager.getInstance().startAsrWithQueue(audioQueue);
			started = false;
			if(DebugLog.enabled)Log.d(TAG,"start mode: " + mode + " isStartOnlineSpeech =" + started +"");
		}else if(isStartWithResultMode(mode)){
			// Passes the last known location to the recognizer again before the mixed and semantic
			// modes start.
			SpeechManager.getInstance().setLocation(CompanionLocation.getInstance().getLastLocation());
			started = SpeechManager.getInstance().startMixWithQueue(null,audioQueue);
			if(DebugLog.enabled)Log.d(TAG,"start mode: " + mode + " isStartMixRecognizer =" + started +"");			
		}else if(isWithSemanticMode(mode)){
			SpeechManager.getInstance().setLocation(CompanionLocation.getInstance().getLastLocation());
			SpeechManager.getInstance().startSemanticWithQueue(audioQueue);
			started = false;
			if(DebugLog.enabled)Log.d(TAG,"start mode: " + mode + " isStartOnlineSpeech =" + started +"");
		}else if(isWithVoiceInputMode(mode)){
			SpeechManager.getInstance().startVoiceInputWithQueue(audioQueue);
			started = false;
			if(DebugLog.enabled)Log.d(TAG,"start mode: " + mode + " isStartOnlineSpeech = false");
		}else{
			Log.i(TAG, "Unsupported start mode " + mode);
		}

		if (started) {
			prepareAudioBuffer();
		}
		
	}
	
	private void prepareAudioBuffer(){
		// Flushing first writes out and clears any buffer left from an earlier session, so the
		// check that follows expects null.
		if(SpeechConfig.saveAudio){
			flushAudioToFile();
			if(audioBuffer != null){
				throw new RuntimeException(TAG + "mAaudioDataFromWatch should be null at speech start");
			}
			audioBuffer = new ByteArrayOutputStream();		
		}
	}
	
	/**
	 * Each chunk goes to the save buffer when one exists, and onto the recognizer queue after
	 * ByteUtils.bytesToShorts. Any exception is printed and that chunk is dropped.
	 */
	private void onAudioData(MessageEvent wearMessageEvent){
		try{
			byte[] audioData = wearMessageEvent.getData();
			if(audioBuffer != null && audioData != null){
				audioBuffer.write(audioData);
			}
			
			short[] data  = ByteUtils.bytesToShorts(audioData);
			
			if(data != null){
				audioQueue.put(data);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	
	}

	private void stopRecord(MessageEvent wearMessageEvent) {
		if(DebugLog.enabled)Log.d(TAG,"stopRecord()  path : " + wearMessageEvent.getPath());
		SpeechManager.getInstance().stopRecordingRecognizer();		
		flushAudioToFile();
	}
	
	/**
	 * Unlike stopRecord, this calls stopListening on the recognizer. Saved audio is flushed in
	 * both cases.
	 */
	private void cancelRecord(MessageEvent wearMessageEvent) {
		if(DebugLog.enabled)Log.d(TAG,"cancelRecognizer()  path : " + wearMessageEvent.getPath());
			SpeechManager.getInstance().stopListening();
			flushAudioToFile();
	}
	
	private static boolean isStartWithResultMode(String mode){
		return "start_mode_with_result".equals(mode);
	}
	
	private static boolean isOnlyVoiceResultMode(String mode){
		return "start_mode_only_voice_result".equals(mode);
	}

	private static boolean isWithSemanticMode(String mode){
		return "start_mode_with_semantic".equals(mode);
	}
	
	private static boolean isWithVoiceInputMode(String mode){
		return "start_mode_with_voice_input".equals(mode);
	}
	
	/**
	 * Writes the buffer to a file named by the current millisecond under
	 * SpeechService.workFolder's "audio_received_from_watch" folder, creating the folder with
	 * mkdir if needed. It then clears the buffer, and it does nothing when there is no buffer.
	 * Synchronized so that the null check, write and reset happen as one step, since both message
	 * handling and recognizer callbacks call it.
	 */
	private synchronized void flushAudioToFile(){
		if( audioBuffer != null){
			File audioFolder = new File(SpeechService.workFolder + "audio_received_from_watch");
			if(!audioFolder.exists()){
				audioFolder.mkdir();
			}
			FileUtils.writeFileBytes(
					audioBuffer.toByteArray(), SpeechService.workFolder
					+ "audio_received_from_watch/" + String.valueOf(System.currentTimeMillis()));
			audioBuffer = null;
		}
	
	}
}
