/*
 * Recognizer that does no recognition: each fed byte chunk is converted to an array of shorts and
 * put on the queue given at construction, and start, stop and release do nothing.
 */
package com.renralia.speech;

import android.util.Log;

import com.renralia.speech.util.ByteUtils;

import java.util.concurrent.BlockingQueue;

public class RecordOnlyRecognizer implements AudioRecognizer {
    
    private static final String LOG_TAG = RecordOnlyRecognizer.class.getName();

    private BlockingQueue<short[]> audioQueue = null;

    /**
     * The queue is required; a null queue fails at once with a RuntimeException.
     */
    public RecordOnlyRecognizer(BlockingQueue<short[]> rawAudioDataQueue) {
        this.audioQueue = rawAudioDataQueue;
        if(this.audioQueue == null) {
            throw new RuntimeException(LOG_TAG + " mRawAudioDataQueue is not set.");
        }
    }

    @Override
    public void start() {
    }
    
    @Override
    public void feedAudio(byte[] data) {
        // put blocks while a bounded queue is full; an interrupt drops that chunk and is only
        // logged.
        try {
            this.audioQueue.put(ByteUtils.bytesToShorts(data));
        } catch (InterruptedException e){
            Log.e(LOG_TAG, e.toString());
        }
    }

    @Override
    public void stop() {
    }

    @Override
    public void release() {        
    }

}
