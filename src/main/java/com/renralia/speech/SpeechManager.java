/*
 * A single shared client that starts and binds the in-process SpeechService, gives it
 * configuration collected in a Bundle, and passes its events to one SpeechListener on the main
 * thread. A caller sets a listener and calls initialize, which fills params and binds, then waits
 * for onReady. After that, the start*WithQueue methods hand the service a queue of 16-bit audio
 * chunks, and the two stop methods end or cancel the task. The state field moves through 1, 2 and
 * 3 (or -1) via the connection callbacks and notifyServiceReady. Each change is applied on the
 * main looper and broadcast once a context is set.
 */
package com.renralia.speech;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.renralia.speech.location.Location;
import com.renralia.speech.online.recognizer.OnlineRecognizerFactory;
import com.renralia.speech.util.Logger;
import com.renralia.speech.util.PackageUtil;
import com.renralia.speech.util.SpeechConfig;
import com.renralia.speech.util.StorageUtil;

import java.io.File;
import java.util.concurrent.BlockingQueue;

public class SpeechManager {
	private final static String logTag = SpeechConfig.LOG_TAG_PREFIX + SpeechManager.class.getName();
	// 0 unbound, 1 binding, 2 bound, 3 ready, -1 error
	private volatile int state = 0;
	/**
	 * Collected configuration. It is copied into the service intent's extras on bind and passed to
	 * service.initialize. putParams renames the keys from the caller's bundle.
	 */
	private Bundle params = new Bundle();
	/**
	 * Null until onServiceConnected and null again after onServiceDisconnected. Every public
	 * method checks it and returns false or does nothing while it is null.
	 */
	private SpeechService service;
	private SpeechListener listener;

	private Context context;
	/**
	 * Created on the first getInstance call and reused after that.
	 */
	private static SpeechManager instance = null;
	private String workFolder;
	/**
	 * When it is non-null, notifyHotword calls it instead of sending the hotword broadcast.
	 */
	private SilenceListener hotwordListener;

	/**
	 * The same callback instance is passed to every recognition task the service starts.
	 */
	private ServiceCallback callback = new ServiceCallback();
    /**
     * Handler on the main looper. Listener calls and state writes all go through it, so they run
     * in posting order on the UI thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			Logger.debug(logTag, "onServiceDisconnected ComponentName: " + name);
			// Dropping the reference makes isReady false, and start and stop calls return false
			// until the next bind.
			service = null;
			setState(0);
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Logger.debug(logTag, "onServiceConnected ComponentName: " + name);
			// The cast works because the service runs in this process and returns its LocalBinder.
			SpeechService.LocalBinder localBinder = (SpeechService.LocalBinder) service;
			SpeechManager.this.service = (SpeechService) localBinder.getService();
			setState(2);
			// Finishes readiness: initializes the service with params and then reports either
			// onReady or the error state.
			notifyServiceReady();
		}
	};

	private SpeechManager() {
	}

	public void setListener(SpeechListener l) {
		listener = l;
	}

	public static SpeechManager getInstance() {
		if (instance == null) {
			instance = new SpeechManager();
		}
		return instance;
	}

    /**
     * Each setter applies its value to the bound service right away. It also stores the value in
     * params, so a later bind passes it again through the intent extras and initialize.
     */
    public void setVersionCode(String value) {
        if (service != null) {
            service.setVersionCode(value);
        }
        params.putString("params_key_versioncode", value);
    }

    public void setOutput(String value) {
        if (service != null) {
            service.setOutput(value);
        }
        params.putString("params_key_output", value);
    }

    public void setChannel(String value) {
        if (service != null) {
            service.setChannel(value);
        }
        params.putString("params_key_channel", value);
    }

    public void setLocation(Location loc) {
        // Location is stored in serialized string form, the same form initialize writes.
        String value = loc.serialize();
        if (service != null) {
            service.setLocation(value);
        }
        params.putString("params_key_location", value);
    }

	public boolean isReady() {
		// Needs both a live binding and state 3. setState applies its value later on the main
		// looper, so this can stay false briefly after notifyServiceReady succeeds.
		return service != null && state == 3;
	}

	public boolean stopRecordingRecognizer() {
		// Calls the service's stopRecognitionTask, while stopListening calls cancelRecognition.
		// Both return true whenever a service is bound, whatever the service then does.
		Logger.debug(logTag, "stopRecordingRecognizer()");
		if (service != null) {
			service.stopRecognitionTask();
			return true;
		} else {
			return false;
		}
	}

	public boolean stopListening() {
		if (service != null) {
			service.cancelRecognition();
			return true;
		} else {
			return false;
		}
	}

	public boolean startAsrWithQueue(BlockingQueue<short[]> speechQueue) {
		// The queue starters differ only in task type, recognizer type and text. Each returns
		// false when unbound and otherwise returns the service's own result.
		Logger.debug(logTag, "startAsrRecognizerWithQueue speechQueue: " + speechQueue);
		if (service != null) {
			return service.startRecognitionTask(RecognitionTaskType.ONLINE, OnlineRecognizerFactory.RecognizerType.ASR, callback, null, speechQueue, null);
		} else {
			return false;
		}
	}

	public boolean startVoiceInputWithQueue(BlockingQueue<short[]> speechQueue) {
		Logger.debug(logTag, "startVoiceInputWithQueue speechQueue: " + speechQueue);
		if (service != null) {
			return service.startRecognitionTask(RecognitionTaskType.ONLINE, OnlineRecognizerFactory.RecognizerType.VOICE_INPUT, callback, null, speechQueue, null);
		} else {
			return false;
		}
	}

	public boolean startSemanticWithQueue(BlockingQueue<short[]> speechQueue) {
		Logger.debug(logTag, "startSemanticRecognizerWithQueue speechQueue: " + speechQueue);
		if (service != null) {
			return service.startRecognitionTask(RecognitionTaskType.ONLINE, OnlineRecognizerFactory.RecognizerType.SEMANTIC, callback, null, speechQueue, null);
		} else {
			return false;
		}
	}

	public boolean startMixWithQueue(String text, BlockingQueue<short[]> speechQueue) {
		// The only starter that uses the MIX task type and passes the caller's text along with the
		// audio queue.
		Logger.debug(logTag, "startMixRecognizerWithQueue task: " + text + " speechQueue: " + speechQueue);
		if (service != null) {
			return service.startRecognitionTask(RecognitionTaskType.MIX, OnlineRecognizerFactory.RecognizerType.ONEBOX, callback, text, speechQueue, null);
		} else {
			return false;
		}
	}

	/*
	 * initialize
	 */
	public void initialize(Context context, Location loc, Bundle bundle) {
		this.context = context;
		this.putParams(bundle);
		String filePath = bundle.getString("params_filepath");
		// Only the file name part is kept, so "logs/session.pcm" becomes "session.pcm", which is
		// then passed to StorageUtil.getCacheFilePath.
		if (filePath.contains(File.separator)) {
			filePath = new File(filePath).getName();
		}
		workFolder = StorageUtil.getCacheFilePath(context, filePath);
		// Falls back to the service's static workFolder. The work-folder key is written only when
		// one of the two gave a non-empty path.
		if (TextUtils.isEmpty(workFolder)) {
			workFolder = SpeechService.workFolder;
		}
		params.putString("params_key_location", loc.serialize());
		if (!TextUtils.isEmpty(workFolder)) {
			params.putString("params_key_work_folder", workFolder);
		}
		// Must come last, because the intent extras and service.initialize both read the params
		// built above.
		bindSpeechService();
	}

	private void putParams(Bundle bundle) {
        // A missing string or array key copies null, and a missing boolean copies false, following
        // Bundle's defaults.
        params.putString("params_key_appkey", bundle.getString("params_appkey"));
        params.putString("params_key_apikey", bundle.getString("params_apikey"));
        params.putString("params_key_partner", bundle.getString("params_partner"));
        params.putBoolean("params_key_enable_hotword_detector", bundle.getBoolean("params_enable_hotword"));
        params.putBoolean("params_key_enbale_offline_recognizer", bundle.getBoolean("params_enable_offline"));
        params.putBoolean("params_key_enable_online_recognizer", bundle.getBoolean("params_enable_online"));
        // apps
        params.putStringArray("params_key_app_list", bundle.getStringArray("params_apps"));
        // actions
        params.putStringArray("params_key_voiceaction_list", bundle.getStringArray("params_actions"));
        // contacts
        params.putStringArray("params_key_contact_list", bundle.getStringArray("params_contacts"));
    }

    private void bindSpeechService() {
        // With the host-app check on and that package absent, nothing is bound and the state is
        // left unchanged, so onReady never fires.
        if (SpeechConfig.CHECK_HOST_APP && !PackageUtil.isPackageInstalled(context, "com.renralia.baiding")) {
            return;
        }
        Logger.debug(logTag, "doBindSpeechService");
        Intent serviceIntent = new Intent(context, SpeechService.class);
        serviceIntent.putExtras(params);
        /* judge service is ready */
        if (isReady()) {
            // Already ready: this runs initialization again with the current params and reports
            // onReady again.
            notifyServiceReady();
            if (SpeechConfig.DEBUG)
                Log.d(logTag, "isReady");
        } else {
            if (SpeechConfig.DEBUG)
                Log.d(logTag, "not isReady remoteService:" + service);
            /* start and bind service */
            if (service == null) {
                setState(1);
                // startService keeps the service alive apart from this binding. bindService
                // connects asynchronously, so readiness normally arrives later through
                // onServiceConnected.
                context.startService(serviceIntent);
                context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            // Covers a service that is bound but not ready, such as state 2 or -1, by trying
            // initialization again.
            if (service != null) {
                notifyServiceReady();
            }
        }
    }

    private void notifyServiceReady() {
        // Success sets state 3 and posts onReady. A missing service or a false result from
        // initialize sets -1 and calls no listener.
        if (service != null && service.initialize(params)) {
            setState(3);
            mainHandler.post(new Runnable() {

                @Override
                public void run() {
                    if (listener != null) {
                        listener.onReady();
                    }
                }
            });
        } else {
            setState(-1);
        }
    }

	private void setState(final int state) {
        // Both the field write and the STATE_CHANGED broadcast run inside the posted task, so
        // states are applied in the order setState was called.
        mainHandler.post(new Runnable() {

            @Override
            public void run() {
                SpeechManager.this.state = state;
                if (context != null) {
                    if (SpeechConfig.DEBUG)
                        Log.d(logTag, "send broadcast :com.renralia.streaming.speechclient.action.STATE_CHANGED ,extras:" + SpeechManager.this.state);
                    Intent intent = new Intent("com.renralia.streaming.speechclient.action.STATE_CHANGED");
                    intent.putExtra("com.renralia.streaming.speechclient.extra.STATE", SpeechManager.this.state);
                    context.sendBroadcast(intent);
                }
            }
        });
	}

    /**
     * Receives events from the service's recognition tasks and reposts each one to the main
     * thread. The listener is read when the posted task runs, not when the event arrives.
     */
    public class ServiceCallback {
        public void notifyHotword() {
            // If hotwordListener is set, it gets the event and is checked again inside the posted
            // task. Otherwise the event goes out as a broadcast through the context saved by
            // initialize.
            if (hotwordListener != null) {
                mainHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (hotwordListener != null) {
                            hotwordListener.onSilenceDetected();
                        }
                    }
                });
                if (SpeechConfig.DEBUG_HOTWORD)
                    Log.d(logTag, "hotword use listener");
            } else {
                Intent intent = new Intent("com.renralia.broadcast.hotword");
                context.sendBroadcast(intent);
                if (SpeechConfig.DEBUG_HOTWORD)
                    Log.d(logTag, "hotword use broadcast");
            }
        }

        public void notifyBeginOfSpeech() {
            mainHandler.post(new Runnable() {

                @Override
                public void run() {
                    if (listener != null) {
                        listener.onHotword();
                    }
                }
            });
        }

        public void notifyEndOfSpeech() {
            mainHandler.post(new Runnable() {

                @Override
                public void run() {
                    if (listener != null) {
                        listener.onBeginOfSpeech();
                    }
                }
            });
        }

        public void notifyReady() {
            mainHandler.post(new Runnable() {

                @Override
                public void run() {
                    if (listener != null) {
                        listener.onEndOfSpeech();
                    }
                }
            });
        }

        public void notifyRms(final double db) {
            mainHandler.post(new Runnable() {

                @Override
                public void run() {
                    if (listener != null)
                        listener.onRmsChanged(db);
                }
            });
        }

        public void notifyFinalResult(final String json, final boolean bestResultN, final String bestResult) {
            mainHandler.post(new Runnable() {

                @Override
                public void run() {
                    if (listener != null)
                        listener.onFinalResult(json, bestResultN, bestResult);
                }
            });
        }

        public void notifyResult(final String text) {
            mainHandler.post(new Runnable() {

                @Override
                public void run() {
                    if (listener != null)
                        listener.onResult(text);
                }
            });
        }

        public void notifyIntermediateResult(final String text) {
            mainHandler.post(new Runnable() {

                @Override
                public void run() {
                    if (listener != null)
                        listener.onIntermediateResult(text);
                }
            });
        }

        public void notifyError(final ErrorCode errorCode, final String description) {
            mainHandler.post(new Runnable() {

                @Override
                public void run() {
                    if (listener != null) {
                        listener.onError(errorCode, description);
                    }
                }
            });
        }
    }
}
