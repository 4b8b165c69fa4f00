/*
 * Adapts the JNI hotword wrapper to the recognizer interface. start and stop switch detection on
 * and off under a lock, and feedAudio turns raw little-endian PCM bytes into 16-bit samples for
 * the native detector.
 */
package com.renralia.speech.offline.hotword;

import com.renralia.speech.AudioRecognizer;
import com.renralia.speech.SpeechService;
import com.renralia.speech.util.ByteUtils;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class NativeHotwordDetector implements AudioRecognizer {

    private static final String TAG = NativeHotwordDetector.class.getName();

    private final Lock lock = new ReentrantLock();

    private NativeHotwordWrapper wrapper;

    private volatile boolean started = false;

    public NativeHotwordDetector(SpeechService.RecognizerCallback callback) {
        wrapper = new NativeHotwordWrapper(callback);
    }

    @Override
    public void start() {
        lock.lock();
        if (!started) {
            started = true;
            wrapper.start();
        }
        lock.unlock();
    }

    /**
     * Not guarded by the lock. Calling it before start or after stop throws, and the conversion
     * drops any odd trailing byte.
     */
    @Override
    public void feedAudio(byte[] buffer) {
        if (started) {
            wrapper.sendFrames(ByteUtils.bytesToShorts(buffer));
        } else {
            throw new RuntimeException("You are trying to send data to hotword detector without starting it");
        }
    }

    @Override
    public void stop() {
        lock.lock();
        wrapper.stop();
        started = false;
        lock.unlock();
    }

    @Override
    public void release() {
        // The lock is reentrant, so stop can take it again on the same thread.
        lock.lock();
        stop();
        lock.unlock();
    }
}
