/*
 * Runs an online and an offline recognizer side by side on the same audio and turns their two
 * outputs into one stream of callbacks for the client. Both recognizers report to one MixCallback,
 * which works out which of them called and forwards only online partial and final transcripts.
 * Intent results are picked or merged. When the online result contains "public.call", or the
 * online transcript is short or mentions 电话, the first result waits up to 1000 ms for the other
 * side. The results, the running flags, lastTranscript and networkUnavailable are shared state
 * that MixCallback writes as events arrive.
 */
package com.renralia.speech.mix;

import com.renralia.be.speech.recognizer.jni.ACTION_CODE;
import com.renralia.speech.AudioRecognizer;
import com.renralia.speech.ErrorCode;
import com.renralia.speech.RecognitionEventListener;
import com.renralia.speech.SpeechService;
import com.renralia.speech.offline.recognizer.IntentParser;
import com.renralia.speech.offline.recognizer.OfflineRecognizer;
import com.renralia.speech.online.recognizer.OnlineRecognizer2;
import com.renralia.speech.online.recognizer.OnlineRecognizerFactory;
import com.renralia.speech.util.Logger;
import com.renralia.speech.util.PackageUtil;
import com.renralia.speech.util.SpeechConfig;

import java.util.Timer;
import java.util.TimerTask;

public class OnlineOfflineMixRecognizer implements AudioRecognizer {
    private static final String TAG = SpeechConfig.TAG_PREFIX + OnlineOfflineMixRecognizer.class.getName();
    private OnlineRecognizer2 onlineRecognizer;
    private OfflineRecognizer offlineRecognizer;
    private SpeechService.RecognizerCallback listener = null;
    private String offlineResult = null;
    private String onlineResult = null;
    /**
     * Both flags start true and are cleared once that side is released, times out or fails. Later
     * events consult them to decide whether to wait for that side or forward its output.
     */
    private boolean onlineRunning = true;
    private boolean offlineRunning = true;
    private boolean networkUnavailable = false;
    private Timer onlineTimer = new Timer();
    private Timer offlineTimer = new Timer();
    /**
     * Scheduled one second after an offline result arrives while the online one is still pending.
     * It gives up on the online side and delivers whatever offline result was stored.
     */
    private TimerTask onlineTimeoutTask = new TimerTask() {
        @Override
        public void run() {
            Logger.debug(TAG, "stop online recognizer and return offline result");
            onlineRecognizer.release();
            onlineRunning = false;
            listener.onResult(offlineResult);
        }
    };
    /**
     * Mirror of onlineTimeoutTask: scheduled when an online "public.call" result arrives before
     * any offline result, and it then delivers the online result alone.
     */
    private TimerTask offlineTimeoutTask = new TimerTask() {
        @Override
        public void run() {
            Logger.debug(TAG, "stop offline recognizer and return online result");
            offlineRecognizer.release();
            offlineRunning = false;
            listener.onResult(onlineResult);
        }
    };
    /**
     * Last online partial or final transcript. The offline branch of onResult uses it to decide
     * whether the offline result is worth waiting for.
     */
    private String lastTranscript = null;

    public OnlineOfflineMixRecognizer(OnlineRecognizerFactory.RecognizerType t, SpeechService.RecognizerCallback c) {
        // Only the ONEBOX online type is accepted. Any other type throws before either recognizer
        // is created.
        if (t != OnlineRecognizerFactory.RecognizerType.ONEBOX) {
            throw new RuntimeException(TAG + " Only onebox online recognizer is supported in OnlineOfflineMixRecognizer");
        }
        MixCallback mixedCallback = new MixCallback();
        onlineRecognizer = OnlineRecognizerFactory.getInstance().createRecognizer(mixedCallback, t);
        offlineRecognizer = new OfflineRecognizer(mixedCallback, "hll_general_recognizer");
        listener = c;
        mixedCallback.setOfflineClassName(offlineRecognizer.getClass().getName());
        // The online caller is matched by the superclass of the factory's instance, so the online
        // events must be raised from code declared in that superclass. The offline events are
        // matched against the exact offline class.
        mixedCallback.setOnlineClassName(onlineRecognizer.getClass().getSuperclass().getName());
        if (onlineRecognizer == null || offlineRecognizer == null || listener == null) {
            throw new RuntimeException(TAG + " Failed to construct HllOnlineOfflineMixRecognizer");
        }
    }

    @Override
    public void start() {
        onlineRecognizer.start();
        offlineRecognizer.start();
    }

    @Override
    public void feedAudio(byte[] buffer) {
        onlineRecognizer.feedAudio(buffer);
        offlineRecognizer.feedAudio(buffer);
    }

    @Override
    public void stop() {
        onlineRecognizer.stop();
        offlineRecognizer.stop();
    }

    @Override
    public void release() {
        onlineRecognizer.release();
        onlineRunning = false;
        // Timer.cancel is permanent, and a cancelled Timer rejects further schedules, so this
        // object is not meant to be reused after release.
        onlineTimer.cancel();
        offlineRecognizer.release();
        offlineRunning = false;
        offlineTimer.cancel();
    }

    /**
     * Prefers the online result and falls back to offline when online is null. If both are present
     * and both contain "public.call", the offline one wins, e.g. ("x public.call", "y
     * public.call") returns "y public.call".
     */
    private String mergeResults(String onlineRst, String offlineRst) {
        String r = onlineRst != null ? onlineRst : offlineRst;
        if (onlineRst != null && offlineRst != null) {
            Logger.debug(TAG, "mix online and offline result, online result: "
                    + r + " offline result: " + offlineRst);
            if (r.contains("public.call") && onlineRst.contains("public.call")
                    && offlineRst.contains("public.call")) {
                r = offlineRst;
            }
        }
        return r;
    }

    /**
     * Receives events from both recognizers. Each method asks getCallerClassName which recognizer
     * made the call and throws for any other caller. Results and errors, which the two deliver on
     * their own threads, are taken one at a time, so one side's result sees what the other's did.
     */
    private class MixCallback implements RecognitionEventListener {
        private String className = this.getClass().getName();
        private String offlineClassName = null;
        private String onlineClassName = null;

        public void setOfflineClassName(String n) {
            Logger.debug(TAG, "OFFLINE_RECOGNIZER_CLASS_NAME = " + n);
            offlineClassName = n;
        }

        public void setOnlineClassName(String n) {
            Logger.debug(TAG, "ONLINE_RECOGNIZER_CLASS_NAME = " + n);
            onlineClassName = n;
        }

        @Override
        public void onPartialResult(String onlineTranscript, boolean isFake, String partialResult) {
            String callerName = PackageUtil.getCallerClassName(className);
            if (offlineClassName.equals(callerName)) {
                // skip offline transcript
                Logger.debug(TAG, "Skip offline partial transcript partial: " + partialResult + " fake partial: " + onlineTranscript);
            } else if (onlineClassName.equals(callerName)) {
                listener.onPartialResult(onlineTranscript, isFake, partialResult);
                // Kept so that a later offline onResult can judge the online transcript's length
                // and wording.
                lastTranscript = onlineTranscript;
            } else {
                throw new RuntimeException(TAG + " Unrecognized caller class " + callerName);
            }
        }

        @Override
        public void onSilenceDetected() {
            String callerName = PackageUtil.getCallerClassName(className);
            // Silence reported by the online side also stops the offline recognizer if it is still
            // running. Silence from either side is forwarded.
            if (offlineRunning && onlineClassName.equals(callerName)) {
                offlineRecognizer.stop();
            }
            listener.onSilenceDetected();
        }

        @Override
        public void onFinalResult(String finalTranscript) {
            String callerName = PackageUtil.getCallerClassName(className);
            if (offlineClassName.equals(callerName)) {
                // Offline final text is dropped while the online side is alive. Once online has
                // stopped, only an empty outcome is reported.
                if (onlineRunning) {
                    // skip offline transcript
                    Logger.debug(TAG, "Skip offline final transcript " + finalTranscript);
                } else {
                    // A null transcript, or one equal to the string IntentParser maps to
                    // ACTION_CODE.GARBAGE, counts as no speech. It becomes a NO_NETWORK error if
                    // the online side failed that way, otherwise an empty final result.
                    if (finalTranscript == null || finalTranscript.trim().equals(IntentParser.stringByCode.get(ACTION_CODE.GARBAGE))) {
                        if (networkUnavailable) {
                            listener.onError(ErrorCode.NO_NETWORK, "Network is not available.");
                        } else {
                            listener.onFinalResult("");
                        }
                    }
                }
            } else if (onlineClassName.equals(callerName)) {
                Logger.debug(TAG, "onFinalTranscription " + finalTranscript);
                lastTranscript = finalTranscript;
                listener.onFinalResult(finalTranscript);
            } else {
                throw new RuntimeException(TAG + " Unrecognized caller class " + callerName);
            }
        }

        @Override
        public synchronized void onResult(String text) {
            String callerName = PackageUtil.getCallerClassName(className);
            if (onlineClassName.equals(callerName)) {
                Logger.debug(TAG, "onResult online: " + text);
                onlineResult = text;
                onlineTimeoutTask.cancel();
                // A result without "public.call" is taken as final at once: the offline side is
                // released and its result is never merged.
                if (!onlineResult.contains("public.call")) {
                    offlineRecognizer.release();
                    offlineRunning = false;
                    listener.onResult(onlineResult);
                } else if (offlineResult == null && onlineResult.contains("public.call") && offlineRunning) {
                    offlineRecognizer.stop();
                    // A "public.call" result with no offline result yet waits up to 1000 ms. If
                    // offline answers first, its branch cancels this task and merges.
                    offlineTimer.schedule(offlineTimeoutTask, 1000);
                } else {
                    listener.onResult(mergeResults(onlineResult, offlineResult));
                }
            } else if (offlineClassName.equals(callerName)) {
                Logger.debug(TAG, "onResult offline: " + text);
                offlineResult = text;
                // An online transcript of 7 or more characters that lacks 电话 makes the offline
                // result irrelevant. The offline side is released, and the online result is
                // delivered only if it already exists.
                if (lastTranscript != null && lastTranscript.length() > 6 &&
                        !lastTranscript.contains("电话")) {
                    offlineTimeoutTask.cancel();
                    offlineRecognizer.release();
                    offlineRunning = false;
                    if (onlineResult != null) {
                        listener.onResult(onlineResult);
                    }
                } else if (onlineResult == null && onlineRunning) {
                    onlineRecognizer.stop();
                    // The online result is still missing, so online is stopped and given one
                    // second before offlineTimeoutTask-style fallback through onlineTimeoutTask
                    // delivers the offline result.
                    onlineTimer.schedule(onlineTimeoutTask, 1000);
                } else {
                    offlineTimeoutTask.cancel();
                    listener.onResult(mergeResults(onlineResult, offlineResult));
                }
            } else {
                throw new RuntimeException(TAG + " Unrecognized caller class " + callerName);
            }
        }

        @Override
        public synchronized void onError(ErrorCode e, String msg) {
            String callerName = PackageUtil.getCallerClassName(className);
            if (onlineClassName.equals(callerName)) {
                if (ErrorCode.NO_NETWORK.equals(e)) {
                    // Remembered so that a later offline garbage final becomes a NO_NETWORK error
                    // instead of an empty result.
                    networkUnavailable = true;
                }
                onlineRecognizer.release();
                onlineTimer.cancel();
                onlineRunning = false;
                if (offlineResult != null) {
                    listener.onResult(offlineResult);
                }
            } else if (offlineClassName.equals(callerName)) {
                offlineRecognizer.release();
                offlineTimer.cancel();
                offlineRunning = false;
                if (onlineResult != null) {
                    listener.onResult(onlineResult);
                }
            } else {
                throw new RuntimeException(TAG + " Unrecognized caller class " + callerName);
            }
            // The error reaches the client only when both sides have stopped. For example, an
            // online error with offline still running is swallowed, and the client gets a later
            // offline result or the offline error.
            if (!onlineRunning && !offlineRunning) {
                listener.onError(e, msg);
            }
        }

        @Override
        public void onCancel() {
            // Not matched by caller. A cancel is forwarded only after both recognizers have
            // stopped.
            if (!onlineRunning && !offlineRunning) {
                listener.onCancel();
            }
        }
    }
}
