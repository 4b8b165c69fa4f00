/*
 * Copies one chunk from an input stream to an output stream on each pump() call, reusing the
 * caller's buffer; callers loop on it until it throws.
 */
package com.renralia.watch.apps.adboverbluetooth;

import com.renralia.log.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamPump {
    private final InputStream input;
    private final OutputStream output;
    private final byte[] buffer;
    private final String tag;

    public StreamPump(String tag, byte[] buffer, InputStream input, OutputStream output) {
        this.tag = tag;
        this.buffer = buffer;
        this.input = input;
        this.output = output;
    }

    /**
     * Blocks in read until data arrives. A negative count means end of stream and becomes an
     * IOException that ends the caller's loop. Every chunk is flushed at once, so a 10-byte read
     * goes out as 10 bytes.
     */
    public void pump() throws IOException {
        Logger.debug(tag, "read bytes start.");
        int count = input.read(buffer);
        Logger.debug(tag, "read bytes finished, count = " + count + ".");
        if (count < 0) {
            throw new IOException("stream closed, index = " + count + ".");
        }
        Logger.debug(tag, "before writing.");
        output.write(buffer, 0, count);
        output.flush();
        Logger.debug(tag, "after writing.");
    }
}
