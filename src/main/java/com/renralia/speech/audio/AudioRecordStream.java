/*
 * Opens the microphone and starts recording as soon as it is constructed, so it must be closed to
 * free the recorder.
 */
package com.renralia.speech.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.IOException;
import java.io.InputStream;

/**
 * The microphone as a stream of 16-bit mono PCM at the given rate.
 */
public class AudioRecordStream extends InputStream {
    private final AudioRecord record;

    public AudioRecordStream(int sampleRate, int bufferBytes) {
        record = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferBytes);
        record.startRecording();
    }

    @Override
    public int read() throws IOException {
        byte[] one = new byte[1];
        // Reads through the array form and masks the byte to 0..255, as InputStream requires; a
        // read of zero bytes also yields -1.
        return read(one, 0, 1) == 1 ? one[0] & 0xFF : -1;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        // AudioRecord reports errors as negative codes, and these become IOException; a count of 0
        // is passed through unchanged.
        int n = record.read(buffer, offset, length);
        if (n < 0) {
            throw new IOException("AudioRecord read failed: " + n);
        }
        return n;
    }

    @Override
    public void close() {
        // Stops, then releases the recorder; the stream cannot read again afterwards.
        record.stop();
        record.release();
    }
}
