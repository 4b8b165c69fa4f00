/*
 * Passes a 16-bit PCM stream through unchanged while measuring fixed-size frames to find where
 * speech starts and stops. Each read refills FrameBuffer from the source, copies its bytes to the
 * caller and gives the frame's RMS to processFrame. processFrame first learns a background level,
 * then moves from PRE_SPEECH to SPEECH to DONE using SlidingWindow counts. Once DONE, reads return
 * only the bytes still buffered and stop pulling from the source. The listener gets onSpeechStart,
 * onSpeechEnd on timeout, and decibel levels while speech lasts.
 */
package com.renralia.speech.audio;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

public class EndPointerStream extends InputStream {

    private enum EndPointState {
        PRE_SPEECH,
        SPEECH,
        DONE,
        SPEECH_FORCED
    }

    /**
     * Starts as an 8-frame window for spotting speech onset and is replaced by a 33-frame window
     * on entering SPEECH.
     */
    private SlidingWindow vadWindow = new SlidingWindow(8);
    private InputStream source;

    private EndPointerListener listener;

    private EndPointState state = EndPointState.PRE_SPEECH;

    /**
     * The current moving average level of background noise. This value is used
     * when converting rms to decibel volume.
     */
    private float noiseLevel = 75.0f;

    /**
     * Mean RMS of the lead-in frames, built up by processFrame. Frames louder than this count as
     * speech.
     */
    private float backgroundRms = 0.0f;

    /**
     * The first 5 analyzed frames are ignored, and the next 8 set backgroundRms.
     */
    private int warmupFrames = 5;
    private int leadInFrames = 8;

    private final FrameBuffer frameBuffer;

    public EndPointerStream(InputStream stream,
            int framesPerSecond, EndPointerListener listener) {
        this.source = stream;
        this.listener = listener;

        // one frame holds 1/33 s of 16-bit samples, rounded up to an even size
        int bytes = (int) (framesPerSecond * 2 * 1.0f / 33);
        // Example: 16000 gives 32000/33, which truncates to 969 and is bumped to 970 bytes.
        if (bytes % 2 == 1) {
            bytes++;
        }
        frameBuffer = new FrameBuffer(bytes);
    }

    /**
     * Reads as much as possible of the desired amount before returning -1 to
     * indicate that the end of the stream has been reached. It is conceivable
     * that 0 is returned if the stream is being read from while still being
     * appended to.
     *
     * @return number of bytes read or -1.
     */
    private static int readFully(InputStream stream,
            byte[] output, int index, int desired) throws IOException {
        int numReadTotal = 0;
        int numRead = -1;
        for (; numReadTotal < desired; numReadTotal += numRead) {
            numRead = stream.read(output, index + numReadTotal, desired - numReadTotal);
            if (numRead < 0) {
                break;
            }
        }
        // Returns -1 only when nothing was read and the last read hit end of stream. A partial
        // frame returns its byte count.
        return numReadTotal != 0 || numRead != -1 ? numReadTotal : -1;
    }

    private void setState(EndPointState state) {
        if (Log.isLoggable("EndPointerStream", Log.DEBUG)) {
            Log.d("EndPointerStream", "state was " + this.state + " is now " + state);
        }
        this.state = state;
    }

    @Override public int read() {
        throw new UnsupportedOperationException("Don't do that");
    }

    @Override public void close() throws IOException {
        source.close();
    }

    @Override public int read(byte[] b, int off, int len) throws IOException {
        // Bytes left over from the previous frame go out first, before any new read from the
        // source.
        int numBytesCopied = frameBuffer.drainTo(b, off, len);
        if (numBytesCopied == len || state == EndPointState.DONE) {
            return numBytesCopied;
        }
        if (numBytesCopied == -1) {
            // Here -1 only means the buffer is empty, not that the source has ended.
            numBytesCopied = 0; // treating EOS as if empty
        }
        off += numBytesCopied;
        len -= numBytesCopied;
        int totalBytesDrained = numBytesCopied;
        while (len > 0) {
            if (state == EndPointState.DONE) {
                return totalBytesDrained;
            }
            // Reads one whole frame per pass. The RMS covers the full frame even when the caller's
            // len takes only part of it, and the rest waits for the next call.
            frameBuffer.fill(source);
            numBytesCopied = frameBuffer.drainTo(b, off, len);
            if (numBytesCopied == -1) {
                // Source exhausted: fill stored -1 as filled, so drainTo finds nothing.
                break;
            }
            float rms = frameBuffer.currentRms();
            if (Log.isLoggable("EndPointerStream", Log.DEBUG)) {
                Log.d("EndPointerStream", String.format("Rms: %f - %f, State: %s",
                        rms, backgroundRms, state));
            }
            if (state == EndPointState.SPEECH_FORCED) {
                if (listener != null) {
                    listener.onDecibels(toDecibels(rms));
                }
            } else {
                processFrame(rms);
            }
            len -= numBytesCopied;
            off += numBytesCopied;
            totalBytesDrained += numBytesCopied;
        }
        // Getting nothing from either the buffer or the source means end of stream for the caller.
        if (totalBytesDrained == 0) {
            return -1;
        }
        return totalBytesDrained;
    }

    private void processFrame(float rms) {
        if (warmupFrames > 0) {
            warmupFrames--;
        } else if (leadInFrames > 0) {
            // Adding rms/8 over 8 frames leaves the mean; eight frames of 80 give 80.
            backgroundRms = backgroundRms + (rms / 8);
            leadInFrames--;
        } else {
            boolean isSpeech = rms > backgroundRms;
            if (Log.isLoggable("EndPointerStream", Log.DEBUG)) {
                Log.d("EndPointerStream", "Speech state: " + state);
            }
            switch (state) {
                case PRE_SPEECH: {
                    vadWindow.push(isSpeech);
                    // The 3-of-8 onset branch below would have fired first, so in effect this
                    // times out after 165 frames pushed without speech. At 33 frames a second that
                    // is about 5 s.
                    if (vadWindow.getSpeechCount() < 8
                            && vadWindow.getTotalCount() >= 165) {
                        // Timed out without ever transitioning to
                        // SPEECH.
                        setState(EndPointState.DONE);
                        listener.onSpeechEnd();
                    }
                    else if (vadWindow.getSpeechCount() >= 3) {
                        setState(EndPointState.SPEECH);
                        listener.onSpeechStart();
                        vadWindow = new SlidingWindow(33);
                    }
                    break;
                }
                case SPEECH: {
                    // while in speech the window counts silent frames
                    vadWindow.push(!isSpeech);
                    // DONE once all of the last 33 frames, about one second, were silent.
                    if (vadWindow.getSpeechCount() >= 33) {
                        setState(EndPointState.DONE);
                    }
                    break;
                }
                case DONE: {
                    // read returns before analyzing another frame once DONE is set, so this case
                    // is not reached through read.
                    throw new IllegalStateException(
                            "Reading from input while in DONE state");
                }
                default:
                    break;
            }

            if (listener != null) {
                if (state == EndPointState.SPEECH) {
                    listener.onDecibels(toDecibels(rms));
                }
            }
        }
    }

    private float toDecibels(float rms) {
        // noiseLevel rises slowly (0.1% weight) and falls faster (5%). Example: noise 75 and rms
        // 750 give noise 75.675, a ratio of about 9.91, and about 10 dB. The result is clamped to
        // 0..60, or -120 for non-positive noise or a near-zero ratio.
        if (noiseLevel < rms) {
            noiseLevel = (noiseLevel * 0.999f) + (0.001f * rms);
        } else {
            noiseLevel = (noiseLevel * 0.95f) + (0.05f * rms);
        }
        float rmsRatio = rms / noiseLevel;
        return (noiseLevel <= 0.0 || rmsRatio <= 0.000001)
                    ? -120.0f
                    : Math.min(Math.max(0, 10.0f * (float) Math.log10(rmsRatio)), 60);
    }

    /**
     * Rms (root mean squared) as it is used in this class is the total power of the signal
     * represented as an amplitude.
     */
    private float computeRms(byte[] buf, int off, int len) {
        if (len == 0) {
            throw new IllegalArgumentException();
        }
        float recordedSquaredTotal = 0.0f;
        for (int index = off; index < off + len; index += 2) {
            short rawValue = 0;
            for (int i = 0; i < 2; i++) {
                // Low byte first: i=0 fills bits 0-7 and i=1 fills bits 8-15. Narrowing to short
                // gives the value its sign.
                rawValue |= (0xFF & buf[index + i]) << (8 * i);
            }
            recordedSquaredTotal += (float) (rawValue * rawValue);
        }
        // Mean square over len/2 samples, then the root. Samples 3 and -4 give sqrt(25/2), about
        // 3.54.
        return (float) Math.sqrt(recordedSquaredTotal / (len / 2));
    }

    /**
     * Holds one frame from the source. readPos is how much the caller has taken, and filled is how
     * much was read, or -1 at end of stream.
     */
    class FrameBuffer {

        private final byte[] buffer;
        private int readPos;
        private int filled;

        private FrameBuffer(int bufferSizeBytes) {
            buffer = new byte[bufferSizeBytes];
        }

        private int drainTo(byte[] output, int offset, int len) {
            int bytesRead = -1;
            int remaining = filled - readPos;
            // Also covers filled being -1 after end of stream.
            if (remaining <= 0) {
                return bytesRead;
            }
            bytesRead = Math.min(len, remaining);
            System.arraycopy(buffer, readPos, output, offset, bytesRead);
            remaining = remaining - bytesRead;
            readPos += bytesRead;
            return bytesRead;
        }

        private boolean fill(InputStream stream) throws IOException {
            final int bytesRead = readFully(stream, buffer, 0, buffer.length);
            readPos = 0;
            filled = bytesRead;
            return bytesRead == buffer.length;
        }

        private float currentRms() {
            // A short final frame reports 0, which also keeps computeRms from getting a zero
            // length.
            return filled == buffer.length
                ? computeRms(buffer, 0, buffer.length)
                : 0;
        }
    }

    /**
     * Ring of the last len true/false values. speechCount is how many are true, and totalCount is
     * every push ever made. With len 8, the ninth push overwrites slot 0 and changes the count
     * only if the value flips.
     */
    static class SlidingWindow {

        private final boolean[] flags;
        private int speechCount = 0;
        private int totalCount = 0;

        public SlidingWindow(int len) {
            this.flags = new boolean[len];
        }

        public void push(boolean flagIsSet) {
            int index = (totalCount % flags.length);
            if (flags[index] != flagIsSet) {
                if (flagIsSet) {
                    speechCount++;
                } else {
                    speechCount--;
                }
                flags[index] = flagIsSet;
            }
            totalCount++;
        }

        public int getSpeechCount() {
            return speechCount;
        }

        public int getTotalCount() {
            return totalCount;
        }
    }
}
