/*
 * Drives a hotword recognizer running on the audio hardware by writing text parameters to the
 * platform's hidden android.media.AudioSystem through reflection, and reports detections through
 * the callback given at construction. start and stop switch the recognizer on and off under a
 * shared lock, with started keeping it from being switched on twice. feedAudio treats any
 * non-empty buffer as the detection signal. isDspSupported can be called first to ask the platform
 * whether the feature exists.
 */
package com.renralia.speech.offline.hotword;

import android.util.Log;

import com.renralia.be.speech.hotword.jni.HotwordEventInterface;
import com.renralia.speech.util.SpeechConfig;
import com.renralia.speech.AudioRecognizer;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class DspHotwordDetector implements AudioRecognizer {

    private static final String TAG = DspHotwordDetector.class.getName();

    private final Lock lock = new ReentrantLock();

    private HotwordEventInterface callback;

    private volatile boolean started = false;

    private volatile boolean detected = false;

    public DspHotwordDetector(HotwordEventInterface callback) {

        this.callback = callback;
        if (callback == null) {
            throw new RuntimeException(TAG + " callback is not set.");
        }
    }


    /**
     * Reflection failures are only logged, so on a platform without the method the call silently
     * has no effect.
     */
    private static void setAudioParameter(String parameter) {
        try {
            Class.forName("android.media.AudioSystem")
                .getMethod("setParameters", String.class)
                .invoke(null, parameter);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "android.media.AudioSystem is not found. " + e.toString());
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "Method setParameters in class android.media.AudioSystem is not found. " + e.toString());
        } catch (IllegalAccessException e) {
            Log.e(TAG, e.toString());
        } catch (InvocationTargetException e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Returns null when the reflective call fails, otherwise the platform's reply as text, which
     * callers search for key=value entries.
     */
    private static String getAudioParameter(String keys) {
        String value = null;

        try {
            value = Class.forName("android.media.AudioSystem")
                .getMethod("getParameters", String.class)
                .invoke(null, keys)
                .toString();
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "android.media.AudioSystem is not found. " + e.toString());
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "Method getParameters in class android.media.AudioSystem is not found. " + e.toString());
        } catch (IllegalAccessException e) {
            Log.e(TAG, e.toString());
        } catch (InvocationTargetException e) {
            Log.e(TAG, e.toString());
        }

        return value;
    }

    public static boolean isDspSupported() {

        // False both when the query failed (null) and when the reply lacks the exact yes entry.
        String result = getAudioParameter("dsp_recognizer_supported");

        if (result == null) {
            return false;
        } else {
            return result.contains("dsp_recognizer_supported=yes");
        }
    }

    @Override
    public void start() {
    	
    	if(SpeechConfig.DEBUG){
    		Log.d(TAG, "start hotword");
    	}

        if (callback == null) {
            throw new IllegalStateException("Starting hotword recognizer with no callback");
        }

        lock.lock();
        // Writing off before on resets the recognizer to a known state each time it is switched
        // on; repeated start calls do nothing until stop clears started.
        if (!started) {
            setAudioParameter("dsp_recognizer=off");
            setAudioParameter("dsp_recognizer=on");
            started = true;
        }
        lock.unlock();
        if(SpeechConfig.DEBUG){
        	Log.d(TAG, "hotword started");
        }
    }

    @Override
    public void feedAudio(byte[] buffer) {
        // The buffer must not be null. Its contents are not inspected, only whether it has any
        // bytes, and the detection is always reported with index 0.
        if (buffer.length > 0) {
            detected = true;
            callback.OnHotwordDetected(0);
        } else {
            return;
        }
    }

    @Override
    public void stop() {
    	if(SpeechConfig.DEBUG){
    		Log.d(TAG, "stop hotword");
    	}
        lock.lock();
        // Clears started in every case, so a later start switches the recognizer on again; off is
        // written whether or not a detection happened.
        started = false;
        if (detected) {
        	if(SpeechConfig.DEBUG){
        		Log.d(TAG, "stop when hotword is detected");
        	}
            setAudioParameter("dsp_recognizer=off");
        } else {
        	if(SpeechConfig.DEBUG){
        		Log.d(TAG, "stop when hotword is not detected");
        	}
            setAudioParameter("dsp_recognizer=off");
        }
        lock.unlock();
        if(SpeechConfig.DEBUG){
        	Log.d(TAG, "hotword stopped");
        }
    }

    @Override
    public void release() {
        stop();
    }

}
