/*
 * Reads a whole input stream into bytes or a decoded string, optionally unpacking gzip first;
 * close releases whichever stream is current.
 */
package com.renralia.speech.util.io;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

public class StreamReader extends BaseStream {

    private InputStream container = null;
    private boolean zip;

    public StreamReader(InputStream container, String charset) {
        setCharset(charset);
        this.container = container;
    }

    /**
     * The charset defaults to UTF-8, and the charset-only constructor leaves zip false.
     */
    public StreamReader(InputStream container, boolean zip) {
        this(container, "UTF-8");
        this.zip = zip;
    }

    public byte[] readBytes(int off) throws IOException {
        // Replaces container with its buffered or gzip wrapper, so close then closes the wrapper
        // and, through it, the original stream.
        BufferedInputStream bis = new BufferedInputStream(container);
        if (zip) container = new GZIPInputStream(bis);
        else container = bis;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[50 * 1024];
        int readNumber = -1;
        readNumber = container.read(buffer, off, buffer.length);
        // Reads 50 KiB chunks until read reports the end of the stream and collects them in
        // memory, so the whole content must fit in memory.
        while (readNumber > 0) {
            baos.write(buffer, 0, readNumber);
            readNumber = container.read(buffer, 0, buffer.length);
        }
        return baos.toByteArray();
    }

    public byte[] readAll() throws IOException {
        return readBytes(0);
    }

    public String readString() throws IOException {
        byte[] bytes = readAll();
        return new String(bytes, getCharset());
    }

    @Override
    public void close() {
        // Close errors are ignored and container is cleared, so repeated close calls do nothing.
        if (container != null) {
            try {
                container.close();
            } catch (IOException e) {
            }
            container = null;
        }
    }

}
