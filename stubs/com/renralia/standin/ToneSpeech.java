package com.renralia.standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for hearing speech, which no served package does: sentences are spoken as tones that
 * the stand-ins (the speech server, the offline engine) hear. Each 4-bit nibble of the sentence's
 * UTF-8 bytes, high nibble first, is a tone of 600 + 150 * n Hz for two 20 ms frames, followed by
 * two silent frames, at 16 kHz. Hearing runs the Goertzel filter on each frame.
 */
public final class ToneSpeech {
    public static final int RATE = 16000;
    public static final int FRAME = 320;
    private static final double AMPLITUDE = 8000;
    /** A frame below this mean energy (an RMS of 500) is silence. */
    private static final double SILENCE = 500.0 * 500.0;

    private ToneSpeech() {
    }

    /** The 16-bit samples that say the sentence. */
    public static short[] say(String sentence) {
        byte[] bytes = sentence.getBytes(StandardCharsets.UTF_8);
        short[] pcm = new short[bytes.length * 2 * 4 * FRAME];
        int at = 0;
        for (byte b : bytes) {
            for (int nibble : new int[] {(b >> 4) & 0xF, b & 0xF}) {
                double step = 2 * Math.PI * frequency(nibble) / RATE;
                for (int i = 0; i < 2 * FRAME; i++) {
                    pcm[at + i] = (short) (AMPLITUDE * Math.sin(step * i));
                }
                at += 4 * FRAME;
            }
        }
        return pcm;
    }

    /** What the samples say. */
    public static String hear(short[] pcm) {
        Ear ear = new Ear();
        ear.feed(pcm, pcm.length);
        return ear.text();
    }

    private static double frequency(int nibble) {
        return 600 + 150 * nibble;
    }

    /** Hears samples as they come, in frames of 20 ms. */
    public static class Ear {
        private final short[] frame = new short[FRAME];
        private int filled;
        private final double[] run = new double[16];
        private boolean inRun;
        private boolean heard;
        private int silentFrames;
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        private int highNibble = -1;

        public synchronized void feed(short[] samples, int count) {
            for (int i = 0; i < count; i++) {
                frame[filled++] = samples[i];
                if (filled == FRAME) {
                    onFrame();
                    filled = 0;
                }
            }
        }

        private void onFrame() {
            double energy = 0;
            for (short s : frame) {
                energy += (double) s * s;
            }
            if (energy / FRAME < SILENCE) {
                silentFrames++;
                if (inRun) {
                    endRun();
                }
                return;
            }
            silentFrames = 0;
            heard = true;
            inRun = true;
            for (int n = 0; n < 16; n++) {
                run[n] += goertzel(frequency(n));
            }
        }

        private double goertzel(double f) {
            double coefficient = 2 * Math.cos(2 * Math.PI * f / RATE);
            double s1 = 0, s2 = 0;
            for (short s : frame) {
                double s0 = s + coefficient * s1 - s2;
                s2 = s1;
                s1 = s0;
            }
            return s1 * s1 + s2 * s2 - coefficient * s1 * s2;
        }

        private void endRun() {
            int best = 0;
            for (int n = 1; n < 16; n++) {
                if (run[n] > run[best]) {
                    best = n;
                }
            }
            java.util.Arrays.fill(run, 0);
            inRun = false;
            if (highNibble < 0) {
                highNibble = best;
            } else {
                bytes.write(highNibble << 4 | best);
                highNibble = -1;
            }
        }

        /** True once any sound was heard. */
        public synchronized boolean heardSound() {
            return heard;
        }

        /** Silent frames since the last sound. */
        public synchronized int silentFrames() {
            return silentFrames;
        }

        /** The whole characters heard so far. */
        public synchronized String text() {
            byte[] b = bytes.toByteArray();
            int end = b.length;
            for (int back = 1; back <= 3 && back <= b.length; back++) {
                int lead = b[b.length - back] & 0xFF;
                if (lead >= 0xC0) {
                    int length = lead >= 0xF0 ? 4 : lead >= 0xE0 ? 3 : 2;
                    if (length > back) {
                        end = b.length - back;
                    }
                    break;
                }
                if (lead < 0x80) {
                    break;
                }
            }
            return new String(b, 0, end, StandardCharsets.UTF_8);
        }
    }
}
