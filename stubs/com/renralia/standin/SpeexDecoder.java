package com.renralia.standin;

/**
 * Decodes Speex frames for the stand-in speech server, over libspeex (stubs/native/speex_jni.c).
 */
public class SpeexDecoder {
    private long handle;
    private final short[] pcm = new short[640];

    static {
        System.loadLibrary("speex_jni");
    }

    /** band: 0 narrowband, 1 wideband, 2 ultra-wideband. */
    public SpeexDecoder(int band) {
        handle = open(band);
    }

    /** The samples of one encoded frame; none once closed. */
    public synchronized short[] decode(byte[] frame) {
        if (handle == 0) {
            return new short[0];
        }
        int n = decode(handle, frame, pcm);
        return java.util.Arrays.copyOf(pcm, n);
    }

    public synchronized void close() {
        if (handle != 0) {
            close(handle);
            handle = 0;
        }
    }

    private static native long open(int band);

    private static native int decode(long handle, byte[] frame, short[] pcm);

    private static native void close(long handle);
}
