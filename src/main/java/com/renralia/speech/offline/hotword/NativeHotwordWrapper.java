/*
 * Forwards hotword start, audio frames and stop to a single native controller. The controller and
 * event handler are static, so every instance shares them, and each new instance replaces the
 * handler that receives events for all of them. A handler must therefore be set through
 * construction before start or sendFrames are used.
 */
package com.renralia.speech.offline.hotword;

import android.util.Log;

import com.renralia.be.speech.hotword.jni.HotwordController;
import com.renralia.be.speech.hotword.jni.HotwordEventInterface;
import com.renralia.speech.util.SpeechConfig;

public class NativeHotwordWrapper {

    private static final String TAG = NativeHotwordWrapper.class.getName();

    private static HotwordEventInterface     eventHandler;

    private static HotwordController         controller = new HotwordController();

    /**
     * A null handler throws, after the shared field has already been overwritten with null.
     */
    public NativeHotwordWrapper(HotwordEventInterface handler) {

        eventHandler = handler;
        if (eventHandler != null) {
            controller.SetHotwordEventHandler(eventHandler);
        } else {
            throw new RuntimeException(TAG + " HotwordDetectorJniWrapper should be initialized first before instantialize it.");
        }
    }

    public void start() {

        if (controller != null) {
            controller.StartDetecting();
        } else {
            if(SpeechConfig.DEBUG){
                Log.d(TAG, "Pls call HotwordDetector.Initialize first!");
            }
        }
    }

    /**
     * Returns true only when a non-empty frame was passed to the controller; an empty array is
     * skipped and reported as false.
     */
    public boolean sendFrames(short[] data) {

        boolean ret = false;

        if (controller != null) {
            if (data.length != 0) {
                controller.SendSpeechFrame(data, data.length);
                ret = true;
            }
        } else { 
        	if(SpeechConfig.DEBUG){
        		Log.d(TAG, "Pls call HotwordDetector.Initialize first!");  
        	}
        }

        return ret;
    }

    public void stop()
    {
        if (controller != null) {

            controller.EndDetecting();
        } else {
        	if(SpeechConfig.DEBUG){
        		Log.d(TAG, "Pls call HotwordDetector.Initialize first!");
        	}
        }
    }

}
