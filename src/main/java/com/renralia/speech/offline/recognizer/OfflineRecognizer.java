/*
 * Runs one offline recognition session. start turns on the native decoder, and feedAudio converts
 * PCM bytes to shorts and streams them in. stop finishes decoding, reports the final transcript,
 * and starts a ResultDispatcher thread that parses it and calls back into onResult. The class is
 * also the native event handler, so silence and partial-result events arrive through the On*
 * overrides and go on to the listener. start, feedAudio, stop and release run under one lock and
 * are gated by started. finish releases the decoder and nulls it, so another session needs a new
 * instance.
 */
package com.renralia.speech.offline.recognizer;

import android.util.Log;

import com.renralia.be.speech.recognizer.jni.RecognizerEventInterface;
import com.renralia.speech.AudioRecognizer;
import com.renralia.speech.RecognitionEventListener;
import com.renralia.speech.SpeechService;
import com.renralia.speech.util.ByteUtils;
import com.renralia.speech.util.Logger;
import com.renralia.speech.util.SpeechConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class OfflineRecognizer extends RecognizerEventInterface
        implements AudioRecognizer {
    private static final String TAG = SpeechConfig.TAG_PREFIX + OfflineRecognizer.class.getName();
    /**
     * Public, static and mutable; it is appended directly to SpeechService.workFolder.
     */
    public static String audioDir = "offline_audio"; //this is the folder name
    private DecoderWrapper decoder = null;
    private RecognitionEventListener callback = null;

    private volatile boolean started = false; // true after start(), false after stop()/release()
    private boolean silenceDetectionEnabled = true;

    private ResultDispatcher resultDispatcher = null;
    private FileOutputStream audioLog = null;
    private final Object lock = new Object();


    /**
     * ModelLoader must have been initialized, or getInstance() returns null and this throws a
     * NullPointerException. An unknown decoder name or a null callback throws a RuntimeException.
     */
    public OfflineRecognizer(RecognitionEventListener callback,
                             String decoderName) {
        if (ModelLoader.getInstance().hasDecoder(decoderName)) {
            this.decoder = new DecoderWrapper(this,
                    ModelLoader.getInstance().getDecoder(decoderName));
        }
        this.callback = callback;

        if (this.callback == null) {
            throw new RuntimeException(TAG + " Starting recognizer with no callback");
        }

        if (decoder == null)
            throw new RuntimeException(TAG + " C++ speech recognizer is not available");

    }

    /**
     * Each session gets a file named after the current time in milliseconds. mkdir creates only
     * the last folder level, so workFolder must already exist.
     */
    private void createAudioLog() throws IOException {
        File audioFolder = new File(SpeechService.workFolder + OfflineRecognizer.audioDir);
        if (!audioFolder.exists()) {
            audioFolder.mkdir();
        }

        File audioFile = new File(audioFolder, String.valueOf(System.currentTimeMillis()));
        if (!audioFile.exists()) {
            audioFile.createNewFile();
        }

        audioLog = new FileOutputStream(audioFile);
    }

    @Override
    public void start() {
        Logger.debug(TAG, "start");
        synchronized (lock) {
            // A repeated start while running returns without reopening the log or restarting the
            // decoder.
            if (started) return;

            if (SpeechConfig.SAVE_OFFLINE_AUDIO) {
                try {
                    createAudioLog();
                } catch (IOException e1) {
                    // A failed log file only leaves audioLog null; recognition continues, and
                    // feedAudio skips writing.
                    Log.w(TAG, "Failed to create audio data log file");
                }
            }
            // Silence detection stays on unless it is disabled here.
            if (!silenceDetectionEnabled) {
                if (SpeechConfig.DEBUG) {
                    Log.d(TAG, "Disable silence detection!");
                }
                decoder.disableSilenceDetection();
            }

            decoder.start();
            started = true;
        }
    }

    @Override
    public void feedAudio(byte[] data) {
        synchronized (lock) {
            // Audio is dropped with no notice before start or after stop, and so are null or empty
            // buffers.
            if (!started || data == null || data.length <= 0)  return;
            decoder.feedFrames(ByteUtils.bytesToShorts(data));
            // The decoder gets the converted shorts, but the log gets the raw bytes exactly as
            // fed.
            if (audioLog != null) {
                try {
                    audioLog.write(data);
                } catch (IOException e) {
                    Log.w(TAG, "Failed to write offline audio data to log file");
                }
            }
        }
    }

    @Override
    public void stop() {
        Logger.debug(TAG, "stopAndWaitForResult");
        synchronized (lock) {
            if (!started) return;
            // finish runs under the lock, so no feedAudio call can come between final decoding and
            // releasing the decoder.
            String transcript = finish();
            // The listener gets the raw transcript right away on this thread; the parsed JSON
            // comes later through onResult on the dispatcher thread.
            callback.onFinalResult(transcript);
            resultDispatcher = new ResultDispatcher(transcript, this);
            resultDispatcher.start();
            started = false;
        }
    }

    @Override
    public void release() {
        synchronized (lock) {
            if (!started) return;
            Logger.debug(TAG, "cancel");
            if (resultDispatcher != null)   resultDispatcher.interrupt();
            // Decoding is interrupted before finish, and the transcript that finish returns is
            // dropped; the listener gets onCancel instead.
            decoder.interrupt();
            finish();
            callback.onCancel();
            started = false;
        }
    }

    // Releases the decoder and closes the audio log.
    // Return the result from decoder.
    private String finish() {
        // The transcript is read before release, because after release the wrapper's finish would
        // return null.
        String transcript = decoder.finish();
        decoder.release();
        decoder = null;

        // Flush and close are in separate try blocks, so a failed flush still closes the file.
        if (audioLog != null) {
            try {
                audioLog.flush();
            } catch (IOException e) {
                Log.w(TAG, "Failed to flush offline audio data to log file");
            }
            try {
                audioLog.close();
            } catch (IOException e) {
                Log.w(TAG, "Failed to close offline audio data log file");
            }
            audioLog = null;
        }
        started = false;
        return transcript;
    }


    // Called when the decoder detects silence
    @Override
    public void OnSilenceDetected(int millisInterval) {
        Logger.debug(TAG, "OnSilenceDetected");
        // Only forwards the event; any stop on silence is left to the listener.
        callback.onSilenceDetected();
    }

    // Called when the decoder detects a short pause
    @Override
    public void OnShortPauseDetected(int start_pause_ms) {
        Logger.debug(TAG, "Currently we don't pop back OnShortPauseDetected through callback");
    }

    @Override
    public void OnPartialResult(String partial_result, String fake_partial_result) {
        Logger.debug(TAG, "OnPartialResult partial_result: "
                + partial_result + " fake_partial_result: " + fake_partial_result);
        // The fake partial result is the first argument, and the real partial result is the last.
        callback.onPartialResult(fake_partial_result, true, partial_result);
    }

    /**
     * Called from the ResultDispatcher thread, outside the lock.
     */
    public void onResult(String result) {
        Logger.debug(TAG, "onResult result: " + result);
        callback.onResult(result);
    }
}
