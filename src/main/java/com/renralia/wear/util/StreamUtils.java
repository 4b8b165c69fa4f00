/*
 * Copies a stream to its end in fixed 8 KB chunks, counting the bytes and flushing the output, and
 * leaves both streams open for the caller.
 */
package com.renralia.wear.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers.
 */
public class StreamUtils {
    private static final int BUFFER_SIZE = 8192;

    /**
     * Copies everything left in the input to the output and returns the number of bytes. Neither
     * stream is closed.
     */
    public static long copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        long total = 0;
        int read;
        // read returns -1 only at end of stream; the total is a long, so copies past 2 GB still
        // count correctly.
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
            total += read;
        }
        out.flush();
        return total;
    }
}
