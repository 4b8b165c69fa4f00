/*
 * Android service that runs at most one speech recognition task at a time. Clients bind through
 * LocalBinder and call initialize with a Bundle to enable the online, offline and hotword engines;
 * start, stop and cancel requests are posted to one handler thread, so they run in posting order
 * and return before the work is done. A start picks a recognizer from the task type and engine
 * readiness, chooses an audio source (a supplied queue or a recording stream, with end pointing
 * for auto-stop types) and runs both on a RecognizerThread. RecognizerCallback relays recognizer,
 * end pointer and hotword events to the client callback and turns silence or errors into stop or
 * cancel requests. A settings observer restarts hotword detection when the device type setting
 * stops matching the running detector, and offline model setup runs on its own single thread.
 */
package com.renralia.speech;

import android.app.Service;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

import com.renralia.be.speech.hotword.jni.HotwordEventInterface;
import com.renralia.speech.audio.BlockingQueueInputStream;
import com.renralia.speech.audio.AudioRecordStream;
import com.renralia.speech.audio.EndPointerListener;
import com.renralia.speech.audio.EndPointerStream;
import com.renralia.speech.audio.RecognizerThread;
import com.renralia.speech.mix.OnlineOfflineMixRecognizer;
import com.renralia.speech.offline.hotword.DspHotwordDetector;
import com.renralia.speech.offline.hotword.NativeHotwordDetector;
import com.renralia.speech.offline.recognizer.GrammarBuilder;
import com.renralia.speech.offline.recognizer.ModelLoader;
import com.renralia.speech.offline.recognizer.OfflineRecognizer;
import com.renralia.speech.online.recognizer.OnlineRecognizerFactory;
import com.renralia.speech.online.recognizer.OnlineRecognizerFactory.RecognizerType;
import com.renralia.speech.util.AssetCopier;
import com.renralia.speech.util.Logger;
import com.renralia.speech.util.PackageUtil;
import com.renralia.speech.util.SpeechConfig;

import java.io.File;
import java.io.InputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SpeechService extends Service {
    private static final String LOG_TAG = SpeechConfig.TAG_PREFIX
            + SpeechService.class.getName();
    /**
     * Static, so shared by every instance; applyParams may replace it, and the offline setup task
     * reads it later to copy and load the model.
     */
    public static String workFolder = Environment.getExternalStorageDirectory()
            + "" + File.separatorChar + "haolianluo" + File.separatorChar;

    /**
     * Asset name copied into workFolder; the offline model path is workFolder + modelName.
     */
    public static String modelName = "hll_recognizer";
    public static String recognizerMode = "online";

    static {
        // Loads the native library named engine once, when the class is initialized; a load
        // failure throws UnsatisfiedLinkError and the class cannot be used.
        System.loadLibrary("engine");
    }

    /**
     * Binder returned by onBind so in-process clients can reach this service instance directly
     * through getService.
     */
    public class LocalBinder extends Binder {
        public Service getService() {
            return SpeechService.this;
        }
    }

    /**
     * Thread of the current or last task; it is kept after the task ends so the next start can
     * check isFinished.
     */
    private RecognizerThread recognitionThread = null;

    /**
     * Recognizer of the current task, also read by the settings observer to tell which hotword
     * detector is running.
     */
    private AudioRecognizer recognizer;
    /**
     * Handler on the worker HandlerThread created in onCreate; start, stop and cancel work is
     * queued here and runs one item at a time.
     */
    private Handler workerHandler;
    /**
     * Client callback of the last started task; stop and cancel notify end of speech on it, and
     * restartHotword reuses it.
     */
    private SpeechManager.ServiceCallback callback = null;
    /**
     * These three flags are only ever set to true, by applyParams, and the start checks them per
     * task type.
     */
    private boolean onlineEnabled;
    private boolean offlineEnabled;
    private boolean hotwordEnabled;

    /**
     * Static, so shared by every service instance; start, stop and cancel all take it inside their
     * method-level locks.
     */
    private static final Object recognizerLock = new Object();
    // restart the hotword detector when the configured device type no longer matches it
    private final ContentObserver settingsObserver = new ContentObserver(new Handler()) {
        // Runs for any system setting change, since the observer watches the whole settings URI
        // with descendants, so the type is read again each time.
        public void onChange(boolean selfChange, Uri uri) {
            final String newType = Settings.System.getString(getContentResolver(),
                    "HOTWORD_DEVICE_TYPE");
            // A native detector is kept only while the type is HOTWORD_AP and a DSP detector only
            // while it is HOTWORD_DSP; an unset type restarts either kind, and any other
            // recognizer is left alone.
            if (recognizer instanceof NativeHotwordDetector && !"HOTWORD_AP".equals(newType)) {
                restartHotword();
            }
            if (recognizer instanceof DspHotwordDetector && !"HOTWORD_DSP".equals(newType)) {
                restartHotword();
            }
        }
    };

    /**
     * True from a successful start until stop or cancel has joined the task thread; read and
     * written under recognizerLock.
     */
    private boolean taskRunning = false;
    /**
     * Set at once by cancelRecognition, before the posted cancel runs, so RecognizerCallback drops
     * events immediately; cleared only by the next start.
     */
    private boolean cancelled = false;
    /**
     * Returns at once; the actual cancel runs later on the worker thread, after any start or stop
     * posted before it.
     */
    public synchronized void cancelRecognition() {
        cancelled = true;
        // workerHandler exists only after onCreate, so this needs onCreate to have run.
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                cancelRecognitionTaskInternal();
            }
        });
    }

    /**
     * Cancels the task, waits for its thread to end, then tells the client speech has ended; with
     * no running task it does nothing.
     */
    private synchronized void cancelRecognitionTaskInternal() {
        Logger.debug(LOG_TAG, "cancelRecognitionTask");
        synchronized (recognizerLock) {
            if (taskRunning) {
                long start = System.currentTimeMillis();
                // cancel is followed by join, so the worker thread blocks until the task thread
                // stops.
                recognitionThread.cancel();
                try {
                    recognitionThread.join();
                } catch (InterruptedException e) {
                    Logger.debug(LOG_TAG, e.toString());
                }
                taskRunning = false;
                long cost = System.currentTimeMillis() - start;
                Logger.debug(LOG_TAG, "cancelRecognitionTask() costs " + cost
                        + " ms");
                callback.notifyEndOfSpeech();
            }
        }
    }

    /**
     * Posts a stop that ends listening and waits for the task thread, unlike cancelRecognition,
     * which calls cancel on the thread.
     */
    public synchronized void stopRecognitionTask() {
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                stopRecognitionTaskAndWaitForResultInternal();
            }
        });
    }

    private synchronized void stopRecognitionTaskAndWaitForResultInternal() {
        Logger.debug(LOG_TAG, "stopRecognitionTaskAndWaitForResult");
        synchronized (recognizerLock) {
            if (taskRunning) {
                long start = System.currentTimeMillis();
                // stopListening then join, so any result the recognizer produces while finishing
                // arrives before end of speech is sent to the client.
                recognitionThread.stopListening();

                try {
                    recognitionThread.join();
                } catch (InterruptedException e) {
                    Logger.debug(LOG_TAG, e.toString());
                }

                // A thread that does not report finished after the join throws here before
                // taskRunning is cleared, so the task still counts as running.
                if (!recognitionThread.isFinished()) {
                    throw new RuntimeException(LOG_TAG
                            + " recognition task is still running.");
                }

                taskRunning = false;
                long cost = System.currentTimeMillis() - start;
                Logger.debug(LOG_TAG,
                        "stopRecognitionTaskAndWaitForResult() costs " + cost
                        + " ms");
                callback.notifyEndOfSpeech();
            }
        }
    }

    /**
     * Posts the start and returns true at once; the true does not mean the task started, since
     * every failure happens later on the worker thread.
     */
    public synchronized boolean startRecognitionTask(
            final RecognitionTaskType taskType,
            final RecognizerType recognizerType, final SpeechManager.ServiceCallback callback,
            final String grammar, final BlockingQueue<short[]> audioQueue,
            final BlockingQueue<short[]> rawQueue) {
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                startRecognitionTaskInternal(taskType, recognizerType,
                        callback, grammar, audioQueue, rawQueue);
            }
        });

        return true;
    }

    private synchronized boolean startRecognitionTaskInternal(
            RecognitionTaskType recognitionTaskType,
            RecognizerType onlineRecognizerTypeIfAny,SpeechManager.ServiceCallback callback,
            String grammar, BlockingQueue<short[]> audioQueue,
            BlockingQueue<short[]> rawQueue) {
        Logger.debug(LOG_TAG, "startRecognitionTask recognitionTaskType: "
                + recognitionTaskType + " onlineRecognizerTypeIfAny: "
                + onlineRecognizerTypeIfAny);
        synchronized (recognizerLock) {

            // A start while a task runs is ignored, and its callback, grammar and queues are not
            // used.
            if (taskRunning) {
                Log.d(LOG_TAG, "recognition task is already started");

            } else {

                // The grammar is set on the shared online factory before any recognizer is made,
                // for every task type.
                OnlineRecognizerFactory.getInstance().setGrammar(grammar);

                // Catches a thread still alive after a cancel whose join was interrupted, since
                // that path clears taskRunning anyway.
                if(recognitionThread != null && !recognitionThread.isFinished()){
                    throw new RuntimeException(LOG_TAG
                            + " Previous recognition task is still running.");
                }        
                // Whether recorded audio is wrapped in the end pointer: true for online, offline
                // and mix, false for hotword and record-only.
                boolean feedAutoStop = false;
                // Cleared first so a branch that throws leaves no recognizer from the previous
                // task for the settings observer to inspect.
                recognizer = null;

                // One adapter per task wrapping the client callback; its constructor throws on a
                // null client callback.
                RecognizerCallback recognizerCallback = new RecognizerCallback(
                        callback);
                switch (recognitionTaskType) {
                    case HOTWORD:
                        // Only this check reports SYSTEM_ERROR to the client before throwing; the
                        // other enabled and ready checks just throw.
                        if (!hotwordEnabled) {
                            recognizerCallback.onError(
                                    ErrorCode.SYSTEM_ERROR,
                                    " Hotword is not enabled.");
                            throw new RuntimeException(LOG_TAG
                                    + " Hotword is not enabled.");
                        }

                        if (!hotwordReady) {
                            throw new RuntimeException(LOG_TAG
                                    + " Hotword is not yet initialized.");
                        }
                        // The HOTWORD_DEVICE_TYPE setting chooses the DSP or native detector, see
                        // createRecognizer.
                        recognizer = createRecognizer(recognizerCallback);
                        feedAutoStop = false;
                        break;
                    case ONLINE:
                        if(!onlineEnabled) {
                            throw new RuntimeException(LOG_TAG
                                    + " Online recognizer is not enabled.");
                        }
                        if(!onlineReady) {
                            throw new RuntimeException(LOG_TAG
                                    + " Online recognizer is not yet initialized.");
                        }
                        // The caller's online type selects which recognizer the factory builds.
                        recognizer = OnlineRecognizerFactory.getInstance()
                                .createRecognizer(recognizerCallback,
                                        onlineRecognizerTypeIfAny);
                        feedAutoStop = true;
                        break;
                    case OFFLINE:
                        if(!offlineEnabled) {
                            throw new RuntimeException(LOG_TAG
                                    + " Offline recognizer is not enabled.");
                        }

                        // Until the offline model is ready, an online ONEBOX recognizer is used
                        // whatever online type the caller gave.
                        if(!offlineReady) { 
                            Logger.debug(LOG_TAG,
                                    "Offline model is not yet intialized, use online recognizer instead of offline recognizer");
                            recognizer = OnlineRecognizerFactory.getInstance()
                                    .createRecognizer(recognizerCallback,
                                            RecognizerType.ONEBOX);
                            feedAutoStop = true;
                        } else {
                            recognizer = new OfflineRecognizer(recognizerCallback,"hll_general_recognizer");
                            feedAutoStop = true;                        
                        }

                        break;
                    case MIX:
                        // Passes when either engine is enabled, but the next check still needs
                        // online to be ready, so offline enabled alone throws unless online was
                        // initialized by an earlier initialize.
                        if (!onlineEnabled && !offlineEnabled) {
                            throw new RuntimeException(LOG_TAG
                                    + " Neither online or offline recognizer is enabled.");
                        }

                        if (!onlineReady) {
                            throw new RuntimeException(LOG_TAG
                                    + " Online recognizer is not yet initialized.");
                        }

                        if (!offlineReady) {
                            Logger.debug(LOG_TAG,
                                    "Offline model is not yet intialized, use online recognizer instead of mix recognizer");
                            recognizer = OnlineRecognizerFactory.getInstance()
                                    .createRecognizer(recognizerCallback,
                                            RecognizerType.ONEBOX);
                            feedAutoStop = true;                        
                        } else {
                            // The mix recognizer receives the caller's online type.
                            recognizer = new OnlineOfflineMixRecognizer(
                                    onlineRecognizerTypeIfAny,
                                    recognizerCallback);
                            feedAutoStop = true;
                        }
                        break;
                    case RECORD_ONLY:
                        // Fed audio goes to rawQueue; a null rawQueue makes the constructor throw.
                        recognizer = new RecordOnlyRecognizer(rawQueue);
                        feedAutoStop = false;
                        break;
                    default :
                        throw new RuntimeException(LOG_TAG
                                + " Unsupported recognition task type "
                                + recognitionTaskType);
                }

                // Reachable only if a factory call returned null, since each other branch either
                // assigns a new object or throws.
                if (recognizer == null) {
                    throw new RuntimeException(LOG_TAG
                            + "Failed to create recognizer.");
                }

                final InputStream inputStream;
                // With a caller queue, audio is read from it and end pointing is not applied, even
                // for auto-stop types.
                if (audioQueue != null) {
                    inputStream = new BlockingQueueInputStream(audioQueue);
                } else {
                    // Otherwise audio comes from a new AudioRecordStream, wrapped for auto-stop
                    // types so the end pointer reports speech start, end and decibels to
                    // recognizerCallback.
                    AudioRecordStream recorderStream = new AudioRecordStream(16000, 256000);
                    if (feedAutoStop) {
                        inputStream = new EndPointerStream(recorderStream,16000,
                                recognizerCallback);
                    } else {
                        inputStream = recorderStream;
                    }
                }
                // The recognizer and stream go to a new thread; the state below is set only after
                // it starts.
                recognitionThread = new RecognizerThread(recognizer, inputStream);
                recognitionThread.start();
                taskRunning = true;
                // Clearing cancelled here re-enables event delivery, which stays suppressed from a
                // cancel until this point.
                cancelled = false;
                // Stored only on success, so stop and cancel notify the client of this task.
                this.callback = callback;
                this.callback.notifyBeginOfSpeech();
            }
        }
        // Always true; failures surface as exceptions or logs, not as a false return.
        return true;
    }

    /**
     * Set by initHotword and not reset anywhere in this class.
     */
    private boolean hotwordReady = false;

    /**
     * Set once a grammar compile succeeds and the model loads; written on the offline setup thread
     * and read on the worker thread.
     */
    private boolean offlineReady = false;
    /** Offline setups run one at a time, in the order asked, so the latest lists are built last. */
    private final ExecutorService offlineSetup = Executors.newSingleThreadExecutor();

    /**
     * Set once the shared online factory is initialized, so later initialize calls skip its init.
     */
    private boolean onlineReady = false;

    /**
     * Picks native or DSP hotword detection from the HOTWORD_DEVICE_TYPE system setting; an unset
     * setting counts as HOTWORD_DSP.
     */
    private AudioRecognizer createRecognizer(
            RecognizerCallback recognizerCallback) {
        AudioRecognizer recognizer;
        String type = Settings.System.getString(getContentResolver(),
                "HOTWORD_DEVICE_TYPE");
        if (SpeechConfig.DEBUG) {
            Log.d(LOG_TAG, "start hotword detector ..... " + type);
        }
        if(type == null) {
            type = "HOTWORD_DSP";
        }
        // Native is used for any type other than HOTWORD_DSP or when DSP is unsupported; e.g.
        // HOTWORD_AP gives native, and an unset type on a device without DSP support also gives
        // native.
        if (!"HOTWORD_DSP".equals(type) || !DspHotwordDetector.isDspSupported()) {
            recognizer = new NativeHotwordDetector(recognizerCallback);
        } else {
            recognizer = new DspHotwordDetector(recognizerCallback);
        }
        return recognizer;
    }

    /**
     * Queues a cancel and then a hotword start on the worker thread, in that order, reusing the
     * last client callback.
     */
    private synchronized void restartHotword() {
        cancelRecognition();
        startRecognitionTask(RecognitionTaskType.HOTWORD, null, callback, null, null, null);
    }

    @Override
    public void onCreate() {
        Logger.debug(LOG_TAG, "onCreate");

        // The true flag includes descendant URIs, so every system setting change reaches the
        // observer.
        getContentResolver().registerContentObserver(
                Settings.System.CONTENT_URI, true, settingsObserver);

        // Start, stop and cancel work runs on this thread, one item at a time, off the main
        // thread.
        HandlerThread threAdBest = new HandlerThread("StreamingSDKHandlerThread");
        threAdBest.start();
        workerHandler = new Handler(threAdBest.getLooper());

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.debug(LOG_TAG, "onStartCommand startid:" + startId);
        // Tells the system not to recreate the service after it is killed unless new intents are
        // pending.
        return START_NOT_STICKY;
    }
//设置基本信息
    private boolean applyParams(Bundle params) {
        // Engines are only switched on by their true flags, so a later call can add engines but
        // never disable one; ret becomes false when online or hotword init fails, while offline
        // outcomes are only logged because they come later.
        boolean ret = true;
        if(null != params) {
            if(params.containsKey("params_key_work_folder")) {
                workFolder = params.getString("params_key_work_folder");
                // A trailing separator is added so workFolder + modelName forms a path, e.g.
                // /sdcard/x becomes /sdcard/x/.
                if(!workFolder.endsWith(File.separator)) {
                    workFolder += File.separatorChar;
                }
            }

            if(params.getBoolean("params_key_enable_online_recognizer", false)) {
                onlineEnabled = true;
                // All three keys are required; a missing one throws instead of making the method
                // return false.
                if(params.containsKey("params_key_appkey") 
                        && params.containsKey("params_key_apikey")
                        && params.containsKey("params_key_partner")) {
                            if(initOnlineRecognizer(params.getString("params_key_appkey"), params.getString("params_key_apikey"), params.getString("params_key_partner"))) {
                                ret = true;
                                Log.i(LOG_TAG, "Success to initialize online recognizer");
                            } else {
                                ret = false;
                                Log.e(LOG_TAG, "Failed to initialize online recognizer");
                            }
                } else {
                    throw new RuntimeException(LOG_TAG + " We need appkey, apikey, and partner to start online recognizer");
                }

                // These are set on every online enable, passing null for any key the bundle lacks.
                OnlineRecognizerFactory.getInstance().setLocation(params.getString("params_key_location"));
                OnlineRecognizerFactory.getInstance().setUserId(params.getString("params_key_userid"));
                OnlineRecognizerFactory.getInstance().setChannel(params.getString("params_key_channel"));
                OnlineRecognizerFactory.getInstance().setOutput(params.getString("params_key_output"));
                OnlineRecognizerFactory.getInstance().setOneboxVersion( params.getString("params_key_versioncode"));
                OnlineRecognizerFactory.getInstance().setHost(params.getString("params_key_server"));
            }

            if(params.getBoolean("params_key_enbale_offline_recognizer", false)) {
                offlineEnabled = true;
                // Offline setup runs on the setup thread, so this method returns before the model is
                // ready. Until then, OFFLINE and MIX tasks fall back to online.
                offlineSetup.execute(new Runnable() {
                    @Override
                    public void run() {
                        // After a failed copy, any file at the model path is deleted, and init is
                        // still attempted.
                        if(!AssetCopier.copyAssets(getAssets(), modelName, workFolder)) {
                            Log.e(LOG_TAG, "Failed to copy " + modelName + " to " + workFolder + " which might make offline recognitioin unavailable!");
                            File model = new File(workFolder + modelName);
                            if(model.exists()) {
                                model.delete();
                            }
                        }
                        // The lists are read from the captured bundle when the task runs on the
                        // setup thread.
                        String[] contactList = params.getStringArray("params_key_contact_list");
                        String[] appList = params.getStringArray("params_key_app_list");
                        String [] voiceActionList = params.getStringArray("params_key_voiceaction_list");
                        // needRebuildGrammar is passed as true for every setup started here.
                        if(initOfflineRecognizer(workFolder + modelName, appList, voiceActionList, contactList, true)) {
                            Log.i(LOG_TAG, "Success to initialize offline recognizer");
                        } else {
                            Log.e(LOG_TAG, "Failed to initialize offline recognizer, pls download " + workFolder + modelName + " to analyze the reason");
                        }
                    }
                });
            }

            if(params.getBoolean("params_key_enable_hotword_detector", false)) {
                hotwordEnabled = true;
                if(initHotword()) {
                    Log.i(LOG_TAG, "Success to initialize hotword");
                } else {
                    ret = false;
                    Log.e(LOG_TAG, "Failed to initialize offline recognizer");
                }
            }
        }

        return ret;
    }

    /**
     * Saves the bundle through PackageUtil and then applies it on the caller's thread, unlike task
     * control; a null bundle does nothing and returns true.
     */
    public boolean initialize(Bundle params) {
        if (SpeechConfig.DEBUG) Log.d(LOG_TAG,
                "init bundle : " + params);
        boolean ret = true;

        if( null != params) {
            // Saved before being applied, so the bundle is stored even when applyParams throws.
            PackageUtil.saveBundle(getApplicationContext(), params, "SpeechService.Bundle.Parcel", "SpeechService.Bundle");
            ret = applyParams(params);
        }

        return ret;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.debug(LOG_TAG, "onBind(Intent intent)");

        // Each bind gets a new binder, and all of them return this same service.
        return new LocalBinder();
    }

    @Override
    public void onRebind(Intent intent) {
        Logger.debug(LOG_TAG, "onRebind(Intent intent)");
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Logger.debug(LOG_TAG, "onUnbind(Intent intent)");
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        Logger.debug(LOG_TAG, "onDestroy");
        // cancelRecognition only posts, so the cancel may run after the observer is removed and
        // the setup executor is shut down.
        cancelRecognition();
        getContentResolver().unregisterContentObserver(settingsObserver);
        // shutdown lets an already queued offline setup finish but rejects new ones.
        offlineSetup.shutdown();
    }

    /**
     * Only marks hotword ready, and always returns true.
     */
    private boolean initHotword() {
        if (!hotwordReady) {
            hotwordReady = true;
        }
        return true;
    }

    /**
     * Initializes the shared online factory once; later calls with other keys change nothing and
     * still return true.
     */
    private boolean initOnlineRecognizer(
            String appKey, String apiKey, String partner) {
        if(!onlineReady) {
            OnlineRecognizerFactory.getInstance().init(this, appKey, apiKey, partner);
            onlineReady = true;
        }
        return true;
    }

    // rebuilds the grammar and loads the offline model when needed
    private boolean initOfflineRecognizer(String offlineModelFolder, String[] appList, String[] voiceActionList, String[] contactList, boolean needRebuildGrammar) {
        // True unless a compile was attempted and failed; with nothing to rebuild on an already
        // ready model it stays true.
        boolean ret = true;
        // A failed compile leaves offlineReady unchanged, so a model that loaded earlier stays in
        // use.
        // needsRebuild runs first, so that the stored hash follows every list that is built.
        if(GrammarBuilder.needsRebuild(offlineModelFolder, appList, voiceActionList, contactList, needRebuildGrammar) || !offlineReady) {
            boolean rebuildRet = GrammarBuilder.compile(offlineModelFolder, appList, voiceActionList, contactList);
            if(!rebuildRet) {
                ret = false;    
            } else {
                // The model is loaded only after a successful compile.
                ModelLoader.init(offlineModelFolder);
                offlineReady = true;
            }
        }
        return ret;
    }

    /**
     * Adapter from recognizer, end pointer and hotword events to the client callback; every event
     * except onCancel and OnHotwordDetected is dropped while cancelled is set.
     */
    public class RecognizerCallback extends HotwordEventInterface implements EndPointerListener,RecognitionEventListener {

        /**
         * The client callback of the task that made this adapter, kept apart from the service
         * field.
         */
        private SpeechManager.ServiceCallback callback = null;

        public RecognizerCallback(SpeechManager.ServiceCallback callback) {
            this.callback = callback;
            if (this.callback == null) {
                throw new RuntimeException(LOG_TAG
                        + " SpeechServiceCallback is not set.");
            }
        }

        @Override
        public void onPartialResult(String partialResult,boolean isFake, String fixedContent) {
            if (!cancelled) {
                Logger.debug(LOG_TAG, "onPartialTranscription partialResult: "
                        + partialResult + " isFake: " + isFake + " fixedContent: " + fixedContent);
                // Partial text, with its fake flag and fixed part, goes to the client through
                // notifyFinalResult.
                callback.notifyFinalResult(partialResult,isFake,fixedContent);
            }
        }

        @Override
        public void onSilenceDetected() {
            if (!cancelled) {
                Logger.debug(LOG_TAG,"onSilenceDetected");
                // The stop request goes through a new thread so this callback never waits on the
                // service lock, which the worker thread holds while joining the task thread.
                new Thread() {
                    @Override
                    public void run() {
                        stopRecognitionTask();
                    }
                }.start();
            }
        }
 
        @Override
        public void onFinalResult(String finalResult) {
            if (!cancelled) {
                Logger.debug(LOG_TAG,
                        "onFinalTranscription finalResult: " + finalResult);
                // Null or empty final text is reported as a NO_SPEECH error instead of a result.
                if (null == finalResult || finalResult.isEmpty()) {
                    callback.notifyError(ErrorCode.NO_SPEECH, "您好像没有说话哟");
                } else {
                    callback.notifyResult(finalResult);
                }
            }
        }

        @Override
        public void onResult(String result) {
            if (!cancelled) {
                Logger.debug(LOG_TAG, "onResult " + result);
                // Intermediate results go to notifyIntermediateResult.
                callback.notifyIntermediateResult(result);
            }
        }

        @Override
        public void onError(ErrorCode errorCode, String msg) {
            if (!cancelled) {
                Logger.debug(LOG_TAG, "onError errorCode:" + errorCode + " msg: " + msg);
                // The client hears the error first; the cancel that follows sets cancelled, so
                // later events from this task are dropped.
                callback.notifyError(errorCode, msg);

                // stop the all recognition
                new Thread() {
                    @Override
                    public void run() {
                        cancelRecognition();
                    }
                }.start();
            }
        }

        @Override
        public void onCancel() {
            Logger.debug(LOG_TAG,
                    "onCancel");
            // Forwarded even after a cancel, as notifyReady.
            callback.notifyReady();
        }

        @Override
        public void OnHotwordDetected(int score) {
            Logger.debug(LOG_TAG,
                    "onHotwordDetected frame: " + score);
            // Hotword hits are forwarded even after a cancel; the score is only logged.
            callback.notifyHotword();
        }

        @Override
        public void onSpeechStart() {
            if (!cancelled) {
                Logger.debug(LOG_TAG, "beginningOfSpeech detected.");
            }
        }

        @Override
        public void onSpeechEnd() {
            if (!cancelled) {
                Logger.debug(LOG_TAG, "noSpeechDetected");
                // Going through onError also sends the error to the client and cancels the task.
                onError(ErrorCode.NO_SPEECH,
                        "您似乎没有说话哟");
            }
        }

        @Override
        public void onDecibels(float decibel) {
            if (!cancelled) {
                // Each decibel reading from the end pointer is passed to the client as notifyRms.
                callback.notifyRms(decibel);
            }
        }

    }

    /**
     * These setters change the shared online factory directly, the same values applyParams sets
     * from the bundle.
     */
    public void setLocation(String location) {
        OnlineRecognizerFactory.getInstance().setLocation(location);
    }

    public void setOutput(String output) {
        OnlineRecognizerFactory.getInstance().setOutput(output);
    }

    public void setChannel(String channel) {
        OnlineRecognizerFactory.getInstance().setChannel(channel);
    }

    /**
     * Sets the factory's onebox version, the value applyParams reads from params_key_versioncode.
     */
    public void setVersionCode(String versioncode) {
        OnlineRecognizerFactory.getInstance().setOneboxVersion(versioncode);
    }
}
