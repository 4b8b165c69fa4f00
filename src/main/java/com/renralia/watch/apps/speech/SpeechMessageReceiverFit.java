/*
 * Bridges speech recognition between a watch and the phone. Audio and control messages from the
 * watch feed an iFlytek SpeechUnderstander, and its recognized text goes back on
 * "/speech/on_speech_end". When the session was started in "with result" mode, processResult first
 * turns the understanding JSON into an answer: fixed keyword checks on the text come first, then
 * the service domain the recognizer reported. Answers reach the watch on "/speech/on_result",
 * either directly or through resultCallback when a fetcher finishes. The static withResult flag is
 * set by the start message and read later by the result callback.
 */
package com.renralia.watch.apps.speech;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.baidu.voicerecognition.android.VoiceRecognitionClient;
import com.renralia.android.wearable.MessageEvent;
import com.renralia.be.speech.recognizer.jni.ACTION_CODE;
import com.renralia.companion.CompanionApplication;
import com.renralia.companion.R;
import com.renralia.companion.contacts.ContactManager;
import com.renralia.companion.info.CompanionLocation;
import com.renralia.speech.offline.result.ResultBuilder;
import com.renralia.watch.MessageListener;
import com.renralia.watch.WatchMessenger;
import com.renralia.watch.apps.speech.answer.AlmanacService;
import com.renralia.watch.apps.speech.answer.CalendarResponseBuilder;
import com.renralia.watch.apps.speech.answer.ConstellationService;
import com.renralia.watch.apps.speech.answer.CookSearch;
import com.renralia.watch.apps.speech.answer.FaqResponseBuilder;
import com.renralia.watch.apps.speech.answer.FlowerSearch;
import com.renralia.watch.apps.speech.answer.GiftSearch;
import com.renralia.watch.apps.speech.answer.JokeSearch;
import com.renralia.watch.apps.speech.answer.LotterySearch;
import com.renralia.watch.apps.speech.answer.MovieSearch;
import com.renralia.watch.apps.speech.answer.MusicJsonBuilder;
import com.renralia.watch.apps.speech.answer.NearbySearcher;
import com.renralia.watch.apps.speech.answer.NewsFetcher;
import com.renralia.watch.apps.speech.answer.ResultCallback2;
import com.renralia.watch.apps.speech.answer.ShortRentParser;
import com.renralia.watch.apps.speech.answer.SpeechParser;
import com.renralia.watch.apps.speech.answer.SpeechResultParser;
import com.renralia.watch.apps.speech.answer.SpeechResults;
import com.renralia.watch.apps.speech.answer.StockFetcher;
import com.renralia.watch.apps.speech.answer.TrainFetcher;
import com.renralia.watch.apps.speech.answer.TvSearch;
import com.renralia.watch.apps.speech.answer.WeatherUtil;
import com.renralia.watch.apps.speech.answer.YoudaoTranslator;
import com.renralia.watch.apps.speech.be.HllResponse;
import com.renralia.watch.common.ByteEncoder;
import com.renralia.watch.MessageRouter;
import com.renralia.wear.contacts.ContactBase;
import com.iflytek.cloud.ErrorCode;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.SpeechConstant;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechUnderstander;
import com.iflytek.cloud.SpeechUnderstanderListener;
import com.iflytek.cloud.UnderstanderResult;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

public class SpeechMessageReceiverFit implements MessageListener {
	/**
	 * Singleton used for every reply to the watch; every path string sent here is one the watch
	 * side must listen for.
	 */
	private WatchMessenger watchMessenger;
	private static String TAG = "SpeechMessageReceiverFit";
	/**
	 * Created once in the constructor and reused for every recording session, so only one
	 * understanding session can run at a time.
	 */
	private SpeechUnderstander understander;
	/**
	 * Gets API key and secret from string resources in the constructor; no other method in this
	 * class calls it.
	 */
	private VoiceRecognitionClient voiceClient;
	/**
	 * Private "location" preferences file; the taxi handler reads the current "address" from it
	 * and writes back the chosen start and end points.
	 */
	private SharedPreferences locationPrefs;
	/**
	 * One editor shared by every taxi request; the taxi handler writes "startPoi" and "endPoi" and
	 * then commits.
	 */
	private SharedPreferences.Editor locationPrefsEditor;

	/**
	 * Static, so it is overwritten with the same application instance each time a receiver is
	 * constructed.
	 */
	private static Context appContext;
	/**
	 * Static flag set by parseStartMode on each start_record message and read when the recognizer
	 * delivers a result. It keeps its last value if a start message cannot be parsed.
	 */
	private static boolean withResult;

	/**
	 * Field initializers such as initListener and understanderListener run before this body, so
	 * the listener is already assigned when createUnderstander receives it.
	 */
	public SpeechMessageReceiverFit() {
		appContext = CompanionApplication.getInstance();
		watchMessenger = WatchMessenger.getInstance();
		voiceClient = VoiceRecognitionClient.getInstance(appContext);
		voiceClient.setTokenApis(appContext.getString(R.string.baidu_voice_api_key),
				appContext.getString(R.string.baidu_voice_secret_key));
		understander = SpeechUnderstander.createUnderstander(appContext,
				initListener);
		locationPrefs = appContext.getSharedPreferences("location",
				Activity.MODE_PRIVATE);
		locationPrefsEditor = locationPrefs.edit();
	}

	/**
	 * Only logs a failed engine start-up with its error code; a failed init is not reported to the
	 * watch.
	 */
	private InitListener initListener = new InitListener() {

		@Override
		public void onInit(int code) {
			if (code != ErrorCode.SUCCESS) {
				Log.d(TAG, "SpeechMessageReceiverFit onInit 初始化失败,错误码："
						+ code);
			}
		}
	};

	/**
	 * Called before every session start, so parameters are reset each time. Because the local
	 * language is fixed, the result is always Mandarin language and accent. Leading silence is cut
	 * off after 4000 ms, and audio source "-1" makes the engine take audio pushed through
	 * writeAudio instead of opening the microphone.
	 */
	public void configureParams() {
		String language = "zh_cn";
		String language2 = "en_us";
		if (language.equals(language2)) {
			understander.setParameter(SpeechConstant.LANGUAGE, "en_us");
		} else {
			understander.setParameter(SpeechConstant.LANGUAGE, "zh_cn");
			understander.setParameter(SpeechConstant.ACCENT, "zh_cn");
		}
		understander.setParameter(SpeechConstant.VAD_BOS, "4000");
		understander.setParameter(SpeechConstant.AUDIO_SOURCE, "-1");
	}

	/**
	 * A start message while a session is still running stops that session instead of starting a
	 * new one, so two start messages in a row end with no active session.
	 */
	private void toggleUnderstanding() {
		if (understander.isUnderstanding()) {
			understander.stopUnderstanding();
		} else {
			int ret = understander.startUnderstanding(understanderListener);
			if (ret != 0) {
			}
		}

	}

	/**
	 * Shared completion callback handed to every asynchronous fetcher. An empty or null answer is
	 * sent as a bare "/speech/on_result" with no payload, so the watch still gets a reply;
	 * anything else is byte-encoded and sent on the same path.
	 */
	private ResultCallback2 resultCallback = new ResultCallback2() {
		@Override
		public void onResult(String json) {
			if (TextUtils.isEmpty(json) == true) {
				watchMessenger.send("/speech/on_result");
				return;
			}
			watchMessenger.send("/speech/on_result",
					ByteEncoder.encode(json));
		}
	};

	/**
	 * Receives engine events for the session started in toggleUnderstanding and forwards them to
	 * the watch.
	 */
	private SpeechUnderstanderListener understanderListener = new SpeechUnderstanderListener() {

		@Override
		public void onResult(UnderstanderResult result) {
			if (null != result) {
				Log.d(TAG, result.getResultString());
				String jsonStr = result.getResultString();
				Log.i(TAG, "SpeechMessageReceiverFit mSpeechUnderstanderListener onResult isWithResult : " + withResult);
				// In result mode the answer dispatch runs before the recognized text is sent.
				// Synchronous answers therefore reach the watch ahead of "/speech/on_speech_end";
				// answers from asynchronous fetchers may arrive after it.
				if (withResult) {
					processResult(jsonStr);
					watchMessenger.send("/speech/on_speech_end", SpeechParser.parseText(jsonStr));
				} else {
					watchMessenger.send("/speech/on_speech_end", SpeechParser.parseText(jsonStr));
				}
				if (TextUtils.isEmpty(jsonStr) == false) {

				}
			}

		}

		@Override
		public void onVolumeChanged(int volume, byte[] data) {
			Log.d(TAG, "" + data.length);
		}

		@Override
		public void onEndOfSpeech() {
			// The engine detected the end of speech, so the watch is told to stop streaming audio.
			watchMessenger.send("/speech/on_stop_record");
		}

		@Override
		public void onBeginOfSpeech() {
		}

		@Override
		public void onError(SpeechError error) {
			// Reports the engine's error text to the watch, then ends the session so the next
			// start message starts a fresh one.
			watchMessenger.send("/speech/on_error",
					error.getErrorDescription());
			understander.stopUnderstanding();
		}

		@Override
		public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
		}
	};

	@Override
	public void onMessageReceived(MessageRouter.MessageEvent watchEvent) {
		MessageEvent msgevent = watchEvent.getMessage();
		String path = msgevent.getPath();
		Log.d(TAG,"SpeechMessageReceiverFit receiveMessage path = "+path);
		byte[] data = msgevent.getData();
		if (path.equals("/speech/audio")) {
			Log.d(TAG, "SpeechMessageReceiverFit receiveMessage AUDIO_PATH = /speech/audio");

			// Pushes the whole payload; this only has effect while a session started with audio
			// source "-1" is running.
			understander.writeAudio(data, 0, data.length);
		} else if (path.equals("/speech/stop_record")) {
			Log.d(TAG, "SpeechMessageReceiverFit receiveMessage STOP_RECORD = /speech/stop_record");
			understander.stopUnderstanding();
		} else if (path.equals("/speech/cancel")) {
			Log.d(TAG, "SpeechMessageReceiverFit receiveMessage CANCEL = /speech/cancel");

			understander.cancel();
		} else if (path.equals("/speech/start_record")) {
			Log.d(TAG, "SpeechMessageReceiverFit receiveMessage START_RECORD = /speech/start_record");
			// Order matters here. The location refresh starts early so weather and taxi answers
			// can use it, and the start mode must be parsed before the session starts so
			// withResult is correct when the result arrives. The parameters must be set before
			// startUnderstanding reads them.
			CompanionLocation.getInstance().refresh();
			parseStartMode(data);
			configureParams();
			toggleUnderstanding();
		}
	}

	/**
	 * Reads the payload as JSON with the platform default charset. For example
	 * {"startMode":"start_mode_with_result"} sets withResult to true, and any other mode value
	 * sets it to false. A payload that is not JSON or lacks "startMode" throws; the exception is
	 * swallowed, so withResult keeps its previous value.
	 */
	public void parseStartMode(byte[] data){
		String strEvent = new String(data);
		try {
			JSONObject result = new JSONObject(strEvent);
			String startMode = result.getString("startMode");
			if ("start_mode_with_result".equals(startMode)) {
				withResult = true;
			} else {
				withResult = false;
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Picks one answer for the recognized text. The first matching branch wins, so order matters.
	 * Substring checks on the text come first: nearby-place categories, FAQ, app control, movies,
	 * lottery, almanac and constellation. Only when none of them match is the recognizer's service
	 * domain used. Moving a keyword branch changes which answer overlapping queries get; for
	 * example, hotel is tested before any other nearby category.
	 */
	private void processResult(String json) {
		Log.i(TAG, "nimei---------------------------");
		String queryText = SpeechParser.parseText(json);
		Log.i(TAG, "queryText :" + queryText);
		Log.i(TAG, "json result : " + json);
		if (queryText.contains(appContext.getString(R.string.news))
				|| queryText.contains(appContext.getString(R.string.head_news))) {
			// Both news keywords lead to the same fetch; the full text is passed so the fetcher
			// can pick the topic.
			NewsFetcher.fetchNews(queryText, resultCallback);
		} else if (queryText.contains(appContext.getString(R.string.hotel))) {
			NearbySearcher.searchNearby(appContext.getString(R.string.hotel),
					resultCallback, watchMessenger);
		} else if (queryText.contains("你是谁") || queryText.contains("我是谁")) {
			String respJson = FaqResponseBuilder.buildFaqResponse(queryText);
			watchMessenger.send("/speech/on_result",
					ByteEncoder.encode(respJson));
		} else if (queryText.contains(appContext.getString(R.string.food))) {
			NearbySearcher.searchNearby(appContext.getString(R.string.food),
					resultCallback, watchMessenger);
		} else if (queryText.contains(appContext.getString(R.string.bar))) {
			NearbySearcher.searchNearby(appContext.getString(R.string.bar),
					resultCallback, watchMessenger);
		} else if (queryText.contains(appContext.getString(R.string.hostels))) {
			NearbySearcher.searchNearby(
					appContext.getString(R.string.hostels), resultCallback,
					watchMessenger);
		} else if (queryText.contains(appContext.getString(R.string.guesthouse))
				|| queryText.contains("旅店")) {
			NearbySearcher.searchNearby(
					appContext.getString(R.string.guesthouse), resultCallback,
					watchMessenger);
		} else if (queryText.contains(appContext.getString(R.string.sauna))) {
			NearbySearcher.searchNearby(appContext.getString(R.string.sauna),
					resultCallback, watchMessenger);
		} else if (queryText.contains("ATM")
				|| queryText.contains(appContext.getString(R.string.atm))) {
			// Matches the literal "ATM" or the localized word, but always searches with the
			// literal "ATM".
			NearbySearcher.searchNearby("ATM", resultCallback, watchMessenger);
		} else if (queryText.contains(appContext.getString(R.string.bank))) {
			NearbySearcher.searchNearby(appContext.getString(R.string.bank),
					resultCallback, watchMessenger);
		} else if (queryText.contains("KTV")) {
			NearbySearcher.searchNearby("KTV", resultCallback, watchMessenger);
		} else if (queryText
				.contains(appContext.getString(R.string.scenic_spots))) {
			NearbySearcher.searchNearby(
					appContext.getString(R.string.scenic_spots),
					resultCallback, watchMessenger);
		} else if (queryText
				.contains(appContext.getString(R.string.restaurant))) {
			NearbySearcher.searchNearby(
					appContext.getString(R.string.restaurant), resultCallback,
					watchMessenger);
		} else if (queryText
				.contains(appContext.getString(R.string.gas_station))) {
			NearbySearcher.searchNearby(
					appContext.getString(R.string.gas_station), resultCallback,
					watchMessenger);
		} else if (queryText
				.contains(appContext.getString(R.string.super_market))) {
			NearbySearcher.searchNearby(
					appContext.getString(R.string.super_market), resultCallback,
					watchMessenger);
		} else if (queryText.contains(appContext.getString(R.string.gym))) {
			NearbySearcher.searchNearby(appContext.getString(R.string.gym),
					resultCallback, watchMessenger);
		} else if (queryText
				.contains(appContext.getString(R.string.billiard_hall))) {
			NearbySearcher.searchNearby(
					appContext.getString(R.string.billiard_hall),
					resultCallback, watchMessenger);
		} else if (queryText
				.contains(appContext.getString(R.string.swimming_hall))) {
			NearbySearcher.searchNearby(
					appContext.getString(R.string.swimming_hall),
					resultCallback, watchMessenger);
		} else if (queryText
				.contains(appContext.getString(R.string.badminton_hall))) {
			NearbySearcher.searchNearby(
					appContext.getString(R.string.badminton_hall),
					resultCallback, watchMessenger);
		} else if (queryText
				.contains(appContext.getString(R.string.blind_massage))) {
			NearbySearcher.searchNearby(
					appContext.getString(R.string.blind_massage),
					resultCallback, watchMessenger);
		} else if (queryText
				.contains(appContext.getString(R.string.chess_room))) {
			NearbySearcher.searchNearby(
					appContext.getString(R.string.chess_room), resultCallback,
					watchMessenger);
		} else if (queryText
				.contains(appContext.getString(R.string.Internet_bar))) {
			NearbySearcher.searchNearby(
					appContext.getString(R.string.Internet_bar),
					resultCallback, watchMessenger);
		} else if (queryText.contains(appContext.getString(R.string.beach))) {
			NearbySearcher.searchNearby(appContext.getString(R.string.beach),
					resultCallback, watchMessenger);
		} else if (queryText
				.contains(appContext.getString(R.string.bookstore))) {
			NearbySearcher.searchNearby(
					appContext.getString(R.string.bookstore), resultCallback,
					watchMessenger);
		} else if (queryText.contains(appContext.getString(R.string.market))) {
			NearbySearcher.searchNearby(appContext.getString(R.string.market),
					resultCallback, watchMessenger);
		} else if (queryText
				.contains(appContext.getString(R.string.fruit_shop))) {
			NearbySearcher.searchNearby(
					appContext.getString(R.string.fruit_shop), resultCallback,
					watchMessenger);
		} else if (queryText
				.contains(appContext.getString(R.string.optical_Shop))) {
			NearbySearcher.searchNearby(
					appContext.getString(R.string.optical_Shop), resultCallback,
					watchMessenger);
		} else if (queryText
				.contains(appContext.getString(R.string.beauty_salon))) {
			NearbySearcher.searchNearby(
					appContext.getString(R.string.beauty_salon),
					resultCallback, watchMessenger);
		} else if (queryText
				.contains(appContext.getString(R.string.pharmacy_room))) {
			NearbySearcher.searchNearby(
					appContext.getString(R.string.pharmacy_room),
					resultCallback, watchMessenger);
		} else if (queryText
				.contains(appContext.getString(R.string.pharmacy_hall))) {
			NearbySearcher.searchNearby(
					appContext.getString(R.string.pharmacy_hall),
					resultCallback, watchMessenger);
		} else if (queryText
				.contains(appContext.getString(R.string.hospital))) {
			NearbySearcher.searchNearby(appContext.getString(R.string.hospital),
					resultCallback, watchMessenger);
		} else if (queryText
				.contains(appContext.getString(R.string.pet_store))) {
			NearbySearcher.searchNearby(
					appContext.getString(R.string.pet_store), resultCallback,
					watchMessenger);
		} else if (queryText
				.contains(appContext.getString(R.string.flower_shop))) {
			NearbySearcher.searchNearby(
					appContext.getString(R.string.flower_shop), resultCallback,
					watchMessenger);
		} else if (queryText.contains(appContext.getString(R.string.cinema))) {
			NearbySearcher.searchNearby(appContext.getString(R.string.cinema),
					resultCallback, watchMessenger);
		} else if (queryText
				.contains(appContext.getString(R.string.open_calendar))) {
			// Control results name the target app (calendar, health, record) together with the
			// spoken text; they are sent directly with no fetch.
			String calendarJson = SpeechResults.buildControlResult(queryText,
					appContext.getString(R.string.calendar));
			watchMessenger.send("/speech/on_result",
					ByteEncoder.encode(calendarJson));
		} else if (queryText
				.contains(appContext.getString(R.string.open_heath))) {
			String heathJson = SpeechResults.buildControlResult(queryText,
					appContext.getString(R.string.heath));
			watchMessenger.send("/speech/on_result",
					ByteEncoder.encode(heathJson));
		} else if (queryText.contains(appContext.getString(R.string.open_record))
				|| queryText
						.contains(appContext.getString(R.string.begin_record))) {
			Log.i("speechdev", "processJson: open_record");
			String recordJson = SpeechResults.buildControlResult(queryText,
					appContext.getString(R.string.record));
			watchMessenger.send("/speech/on_result",
					ByteEncoder.encode(recordJson));
		} else if (queryText.equals(appContext.getString(R.string.latest_movie))) {
			MovieSearch.searchMovies("",queryText, resultCallback);

		} else if (!TextUtils.isEmpty(SpeechResults.findFirstContained(
				appContext.getResources().getStringArray(R.array.lottery),
				queryText))) {
			LotterySearch.fetchLottery(SpeechResults.findFirstContained(
					appContext.getResources().getStringArray(R.array.lottery),
					queryText), queryText, resultCallback);
		} else if (queryText.contains("黄历")) {
			// "明天" selects tomorrow's almanac; any other almanac query passes an empty day.
			if (queryText.contains("明天")){
				AlmanacService.fetchAlmanac("明天", queryText, resultCallback);
			} else {
				AlmanacService.fetchAlmanac("", queryText, resultCallback);
			}
		} else if (!TextUtils.isEmpty(SpeechResults.findFirstContained(
				appContext.getResources().getStringArray(R.array.constellation), queryText))) {
			ConstellationService.fetchConstellation(SpeechResults.findFirstContained(
					appContext.getResources().getStringArray(R.array.constellation), queryText),queryText, resultCallback);

		} else {

			// From here on the answer depends on the service domain in the recognizer JSON. An
			// empty domain sends an empty encoded result so the watch still gets a reply.
			String domain = SpeechParser.parseService(json);
			Log.i("domain",domain);
			Log.i("json result",json);
			SpeechResultParser.getFirstIntent(json);
			if (TextUtils.isEmpty(domain)) {
				watchMessenger.send("/speech/on_result", ByteEncoder.encode(""));
			} else if (domain.equals("weather")) {
				String searchDate = SpeechParser.parseDateTime(json);
				String cityName = SpeechParser.parseLocation(json);
				// A city the user did not name, or the "CURRENT_CITY" placeholder, is replaced by
				// the city from the last location refresh.
				if (cityName == null || "CURRENT_CITY".equals(cityName)) {
					cityName = CompanionLocation.getInstance().getCityName();
				}
				Log.d(TAG, "SpeechMessageReceiverFit processJson searchDate = " + searchDate + ", cityName = " + cityName );
				WeatherUtil.getWeatherInfos(json, searchDate, cityName, queryText, resultCallback);
			} else if (domain.equals("schedule")) {
				// Date and time are joined with a space to match the "yyyy-MM-dd HH:mm:ss"
				// pattern; a part that does not fit makes sdf.parse throw, and then nothing is
				// sent to the watch.
				String parseDate = SpeechParser.parseDate(json);
				String parseTime = SpeechParser.parseTime(json);
				String time = parseDate + " " + parseTime;
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Log.d(TAG, "SpeechMessageReceiverFit SERVICE_SCHEDULE time = " + time);
				String operation = SpeechParser.parseOperationType(json);
				// Only CREATE operations produce a reply; other schedule operations send nothing.
				if("CREATE".equalsIgnoreCase(operation)){
					try {
						// the parsed time is in GMT+8; shift it into the local time zone
						long currentTime = sdf.parse(time).getTime();
						// Raw offsets ignore daylight saving. Worked example: with the device at
						// UTC+0, offsetLocal is 0 and offsetGMT8 is 28,800,000 ms, so s is the
						// parsed instant minus 28,800,000 ms, eight hours earlier.
						int offsetLocal = TimeZone.getDefault().getRawOffset();
						int offsetGMT8 = TimeZone.getTimeZone("GMT+8:00").getRawOffset();
						long s = currentTime + (offsetLocal - offsetGMT8);
						Log.d(TAG, "SpeechMessageReceiverFit SERVICE_SCHEDULE s = " + s);
						String reminderJson = null;
						// Alarms get the unshifted date-time string; other reminders get the
						// shifted millisecond value s plus the parsed content.
						if(queryText.contains("闹钟")){
							reminderJson = SpeechResults.buildAlarmResult(time, queryText);
						}else{
							String content = SpeechParser.parseContent(json);
							reminderJson = SpeechResults.buildReminderResult(s, content, queryText);
						}
						watchMessenger.send("/speech/on_result", ByteEncoder.encode(reminderJson));
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
			} else if (domain.equals("message")){
				String operationKind = SpeechParser.parseOperationKind(json);
				// Only SEND operations are handled; the contact and body checks happen in sendSms.
				if ("SEND".equalsIgnoreCase(operationKind)) {
					sendSms(json,queryText);
				}

			} else if (domain.equals("chat") && queryText.contains(appContext.getString(R.string.joke))){
				JokeSearch.fetchJokes(queryText,resultCallback);
			} else if (domain.equals("stock")) {
				StockFetcher.fetchStock(SpeechParser.parseSlotCode(json),resultCallback);
			} else if (domain.equals("datetime")) {
				CalendarResponseBuilder.parseCalendarResponse(json,queryText,resultCallback);
			} else if (domain.equals("video") && queryText.contains(appContext.getString(R.string.movie))) {
				if(queryText.contains(appContext.getString(R.string.latest_movie))){
					MovieSearch.searchMovies("",queryText, resultCallback);
				}else{
					// The text before the first occurrence of the movie keyword is used as the
					// title. This branch requires the keyword to be present, so indexOf is never
					// -1 here.
					MovieSearch.searchMovies(queryText.substring(0,queryText.indexOf(appContext.getString(R.string.movie))),queryText,resultCallback);
				}
			} else if (domain.equals("tv")) {
				String tvScene = SpeechParser.parseDateSlot(json);
				String tvName = SpeechParser.parseTvName(json);
				// A TV query with no parsed programme name gets an empty reply instead of a
				// search.
				if (!SpeechResults.isNullOrEmpty(tvName)) {
					TvSearch.queryTvAsync(tvName,tvScene,queryText,resultCallback);
				} else {
					WatchMessenger.getInstance().send("/speech/on_result");
				}
			} else if (domain.equals("cookbook")) {
				String name = SpeechParser.parseDishName(json);
				// Recipes already in the recognizer JSON are turned into an answer directly; an
				// empty answer sends nothing. Without embedded results the recipe is fetched by
				// dish name.
				if (!SpeechResults.isNullOrEmpty(name)) {
					String resultArray = SpeechParser.parseResultArray(json);
					if (!SpeechResults.isNullOrEmpty(resultArray)) {
						String respJson = CookSearch.parseCookResult(json,queryText,name);
						if (!TextUtils.isEmpty(respJson)) {
							resultCallback.onResult(respJson);
						}
					} else {
						CookSearch.fetchCookInfos(name,queryText, resultCallback);
					}
				} else {
					WatchMessenger.getInstance().send("/speech/on_result");
				}
			} else if (domain.equals("train")) {
				String toCity = SpeechParser.parseEndCity(json);
				String fromCity = SpeechParser.parseStartCity(json);
				String date = SpeechParser.parseStartDate(json);
				String code = SpeechParser.parseCodeOnly(json);
				// Both cities give a ticket search; otherwise a train code alone is looked up in
				// upper case; with neither, an empty reply is sent.
				if (!TextUtils.isEmpty(fromCity) && !TextUtils.isEmpty(toCity)) {
					TrainFetcher.fetchTrainTickets(date, fromCity, toCity,queryText, resultCallback);
				} else if (!TextUtils.isEmpty(code)) {
					TrainFetcher.fetchTrainByHttp(date,code.toUpperCase() ,resultCallback);
				} else{
					watchMessenger.send("/speech/on_result");
				}
			} else if (domain.equals("telephone")) {
				String name = SpeechParser.parseSlotName(json);
				String code = SpeechParser.parseCode(json);
				// The call result is built as JSON and immediately parsed again by dialContact,
				// which resolves the name against contacts.
				String dial = SpeechResults.buildCallResult(name, code, queryText);
				dialContact(dial);
			}
			else if ("app".equals(domain)) {
				String appName = SpeechParser.parseName(json);
				String result;
				// The timer app gets a countdown result with 0 as its value; any other app name
				// becomes a plain open-app control result.
				if(appName.equals(appContext.getString(R.string.timer))){
					result = SpeechResults.buildCountdownResult(appName, 0);
				}else{
					result = SpeechResults.buildControlResult(queryText, appName);
				}

				Log.d(TAG, "SpeechMessageReceiverFit SERVICE_APP result = " + result);
				watchMessenger.send("/speech/on_result", ByteEncoder.encode(result));
			} else if ("music".equals(domain)) {
				String result = MusicJsonBuilder.buildMusicJson(json,queryText);
				watchMessenger.send("/speech/on_result", ByteEncoder.encode(result));
			} else if ("translation".equals(domain)) {
				String content = SpeechParser.parseContentText(json);
				YoudaoTranslator.translate(content,queryText,resultCallback);
			} else if ("radio".equals(domain)) {
				try {
					// Two broadcasts, each with an explicit component, one for each of two FM
					// radio packages; on_speech_end with an empty string then closes the watch
					// flow.
					Intent it = new Intent();
					it.setComponent(
							new ComponentName("com.mediatek.FMRadio", "com.mediatek.FMRadio.FMRadioActivity"));
					appContext.sendBroadcast(it);

					Intent it1 = new Intent();
					it1.setComponent(
							new ComponentName("com.caf.fmradio", "com.caf.fmradio.FMRadio"));
					appContext.sendBroadcast(it1);
					watchMessenger.send("/speech/on_speech_end","");
					} catch(Exception e){
					e.printStackTrace();
				}
			} else if ("smartHome".equals(domain)) {
				// Every parsed smart-home slot is put on the broadcast as a string extra, even if
				// the parse returned null, so the receiver sees every key.
				Intent it = new Intent("com.renralia.smartcontrol");
				String device = SpeechParser.parseDevice(json);
				it.putExtra("device", device);
				String operation = SpeechParser.parseOperation(json);
				it.putExtra("operation", operation);
				String mode = SpeechParser.parseMode(json);
				it.putExtra("mode", mode);
				String temp = SpeechParser.parseTemperature(json);
				it.putExtra("temp", temp);
				String direct = SpeechParser.parseDirect(json);
				it.putExtra("direct", direct);
				String temperatureZone = SpeechParser.parseTemperatureZone(json);
				it.putExtra("temperatureZone", temperatureZone);
				String fanSpeed = SpeechParser.parseFanSpeed(json);
				it.putExtra("fanSpeed", fanSpeed);
				String room = SpeechParser.parseRoom(json);
				it.putExtra("room", room);
				Log.d(TAG, "SpeechMessageReceiverFit SERVICE_SMARTHOME device = " + device + ", oper = " + operation);
				Log.d(TAG, "SpeechMessageReceiverFit SERVICE_SMARTHOME mode = " + mode + ", temp = " + temp);
				try {
					it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					appContext.sendBroadcast(it);
					watchMessenger.send("/speech/on_speech_end","");
					} catch(Exception e){
					Log.d(TAG, "SpeechMessageReceiverFit SERVICE_SMARTHOME e = " + e);
					e.printStackTrace();
				}
			} else if (queryText.contains("打车去") || queryText.contains("打的去")|| queryText.contains("打车到")|| queryText.contains("打的到")) {
				Log.d(TAG, "xxxxSpeechMessageReceiverFit 01 isOpenDidi = true");
				// A Handler created without arguments binds to the calling thread's Looper, so
				// this method must run on a thread that has one. The 600 ms delay runs the lookup
				// later on that thread.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					public void run() {
						Log.d(TAG, "xxxxSpeechMessageReceiverFit isOpenDidi = true");
						// A missing or empty saved address shows a toast on the phone and sends
						// nothing to the watch.
						String startPoi = locationPrefs.getString("address", null);
						if (startPoi == null || startPoi.equals("")) {
							Context context = appContext;
							String text = appContext.getResources().getString(R.string.didi_loaction_fail_tips);
							Toast.makeText(context, text, Toast.LENGTH_LONG).show();
						} else {
							// The destination is the text with the taxi phrases and full stops
							// removed; for example "打车去火车站。" becomes "火车站". Nothing is sent if
							// nothing is left.
							String endPoi = queryText.replace("打车去","").replace("打的去", "")
									.replace("。","").replace("打车到","").replace("打的到","");
							if (endPoi.equals("")) {
								Log.d(TAG, "xxxxSpeechMessageReceiverFit endpoi is null");
							} else {
								Log.d(TAG, "xxxxSpeechMessageReceiverFit endpoi is = " + endPoi);
								locationPrefsEditor.putString("startPoi", startPoi);
								locationPrefsEditor.putString("endPoi", endPoi);
								locationPrefsEditor.commit();
								String result = SpeechResults.buildTaxiResult(startPoi, endPoi, queryText);
								Log.d(TAG, "not isopendidi xxxxSpeechMessageReceiverFit SERVICE_MAP result = " + result);
								watchMessenger.send("/speech/on_result",ByteEncoder.encode(result));
							}
						}
					}
				}, 600);
			} else if (domain.equals("website")){
				String construcJson = SpeechParser.buildWebsiteResponse(json);
				watchMessenger.send("/speech/on_result",ByteEncoder.encode(construcJson));
			} else if (domain.equals("shortRent")) {
				ShortRentParser.queryShortRent(queryText, resultCallback, json);
			} else if (domain.equals("flower")) {
				FlowerSearch.searchFlowers(queryText,resultCallback,json);
			} else if (domain.equals("gift")) {
				GiftSearch.searchGifts(queryText,resultCallback,json);
			} else if ("ANSWER".equals(SpeechParser.parseOperation(json))) {
				Log.i("getIntelligentAnswer",SpeechParser.buildFaqResponse(json));
				watchMessenger.send("/speech/on_result",ByteEncoder.encode(SpeechParser.buildFaqResponse(json)));
			}  else {
				Log.i(TAG, "processJson  000 ");
				watchMessenger.send("/speech/on_result",ByteEncoder.encode(""));
			}
		}
	}

	/**
	 * Requires a message body. If no number was parsed, the contact name is looked up and the
	 * first number found is used. A missing contact or missing name sends an error, but
	 * buildSmsResult and sendSmsContact still run with whatever code is left, so the watch can
	 * receive both an error and a result.
	 */
	private void sendSms(String json,String queryText) {
		String name = SpeechParser.parseItemName(json);
		String code = SpeechParser.parseCodeValue(json);
		String body = SpeechParser.parseContentBody(json);
		String result;
		if (!SpeechResults.isNullOrEmpty(body)) {
			if (SpeechResults.isNullOrEmpty(code)) {
				if (!SpeechResults.isNullOrEmpty(name)) {

					List<String> value = SpeechResults.queryPhoneNumbers(appContext, name);
					if (value.size() > 0) {
						code = value.get(0);
					} else {
						watchMessenger.send("/speech/on_error",
								String.format(appContext.getString(R.string.not_found_contact_for_sms), name));
					}
				} else {
					watchMessenger.send("/speech/on_error",
							appContext.getString(R.string.contact_msgbody_can_not_empty));
				}
			}
			result = SpeechResults.buildSmsResult(name, code, body,queryText);
			Log.d("smsdev","smsresult = "+result);
			sendSmsContact(result);
		} else {
			watchMessenger.send("/speech/on_error",
					appContext.getString(R.string.msgbody_can_not_empty));
		}
	}

	/**
	 * Parses the call JSON with fastjson; a parse failure leaves response null, and then nothing
	 * is sent. Only successful responses continue. The first details entry supplies name and
	 * number, the name is searched in the contacts, and a number with no matching contact is added
	 * as a bare entry. With no candidates a not-found response is sent; otherwise the candidates
	 * are serialized for the CALL action.
	 */
	private void dialContact(String json) {
		HllResponse response = null;
		try {
			response = JSON.parseObject(json, HllResponse.class);
		} catch (Exception e) {
		}
		if (response != null) {
			if (response.isSuccess()) {
				Map<String, Object> map = response.getDefaultParams();
				List<Map<String, Object>> details = (List<Map<String, Object>>) map
						.get("details");
				String name = "";
				String num = "";
				// the phone number is only read when the name could be read
				try {
					name = details.get(0).get("name").toString();
					num = details.get(0).get("phoneNumber").toString();
				} catch (NullPointerException e) {

				}
				ArrayList<ContactBase> cs = new ArrayList<ContactBase>();
				List<ContactBase> temp = ContactManager.getInstance()
						.searchContacts(name);
				cs.addAll(temp);
				// The bare entry is added only when the contact search found nothing, and the
				// number then also stands in as the display name passed to the task.
				if (!TextUtils.isEmpty(num) && temp.size() == 0) {
					name = num;
					ContactBase c = new ContactBase();
					c.number = num;
					cs.add(c);
				}
				// Reached when both the name search is empty and no number was parsed.
				if (cs.isEmpty()) {
					watchMessenger.send("/speech/on_result",
							ByteEncoder.encode(buildNotFoundResponse(response)));
					return;
				}
				ResultBuilder contactsJsonTask = new ResultBuilder(
						new ContactsJsonTask(cs, ACTION_CODE.CALL, name));
				String respJson = contactsJsonTask.toJson();
				watchMessenger.send("/speech/on_result",
						ByteEncoder.encode(respJson));
			}
		}
	}

	/**
	 * Same flow as dialContact, built with SmsContactsJsonTask and the SMS action code.
	 */
	private void sendSmsContact(String json) {
		// A parse failure or a non-success status ends the method without any reply to the watch.
		HllResponse response = null;
		try {
			response = JSON.parseObject(json, HllResponse.class);
		} catch (Exception e) {
		}
		if (response != null) {
			if (response.isSuccess()) {
				Map<String, Object> map = response.getDefaultParams();
				List<Map<String, Object>> details = (List<Map<String, Object>>) map
						.get("details");
				String name = "";
				String num = "";
				// the phone number is only read when the name could be read
				try {
					name = details.get(0).get("name").toString();
					num = details.get(0).get("phoneNumber").toString();
				} catch (NullPointerException e) {

				}

				ArrayList<ContactBase> cs = new ArrayList<ContactBase>();
				List<ContactBase> temp = ContactManager.getInstance()
						.searchContacts(name);
				cs.addAll(temp);
				// Same fallback as for calls: an unknown name with a known number is sent as a
				// single bare-number recipient.
				if (!TextUtils.isEmpty(num) && temp.size() == 0) {
					name = num;
					ContactBase c = new ContactBase();
					c.number = num;
					cs.add(c);
				}
				if (cs.isEmpty()) {
					watchMessenger.send("/speech/on_result",
							ByteEncoder.encode(buildNotFoundResponse(response)));
					return;
				}
				// Differs from the call flow only in the task type and the SMS action code given
				// to the builder.
				ResultBuilder contactsJsonTask = new ResultBuilder(
						new SmsContactsJsonTask(cs, ACTION_CODE.SMS, name));
				String respJson = contactsJsonTask.toJson();
				watchMessenger.send("/speech/on_result",
						ByteEncoder.encode(respJson));
			}
		}
	}

	/**
	 * Changes the given response in place: it sets the empty status and a two-line "contact not
	 * found, retry" message, then serializes the whole object with fastjson, so the other fields
	 * of the parsed response are kept in the reply.
	 */
	private String buildNotFoundResponse(HllResponse response) {
		String errorMsg = "未找到此联系人" + '\n' + "请重试";
		response.status = HllResponse.Status.EMPYT.status;
		HllResponse.ErrorMsg error = new HllResponse.ErrorMsg();
		error.desc = errorMsg;
		response.errorMsg = error;
		return JSON.toJSONString(response);
	}
}
