/*
 * Gives code that needs a file descriptor a way to read any InputStream. The constructor creates
 * the pipe eagerly; openReadEnd starts the copying thread and returns the read end at once, so the
 * caller reads while the thread writes. The thread owns the source stream and the write end and
 * closes both when copying stops.
 */
package com.renralia.companion.packagemanager;

import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

// Copies an input stream into a pipe on a background thread and hands out the read end
public class PipeWriter {
    private ParcelFileDescriptor readEnd;
    private final InputStream source;
    private ParcelFileDescriptor writeEnd;

    public PipeWriter(InputStream inputStream) {
        if (inputStream == null) {
            throw new IllegalArgumentException("inputStream cannot be null");
        }
        source = inputStream;
        ParcelFileDescriptor[] fds;
        try {
            // Element 0 is the read end and element 1 the write end. On failure both stay null,
            // and openReadEnd then returns null without copying.
            fds = ParcelFileDescriptor.createPipe();
            if (fds == null) {
                readEnd = null;
                writeEnd = null;
                return;
            }
        } catch (IOException e) {
            Log.e("FdWrapper", "create a pipe fail ", e);
            readEnd = null;
            writeEnd = null;
            return;
        }
        readEnd = fds[0];
        writeEnd = fds[1];
    }

    public ParcelFileDescriptor openReadEnd() {
        // A second call would start another thread on the same source and the same write end, so
        // call it once per instance.
        new Thread() {
            @Override
            public void run() {
                if (writeEnd != null) {
                    ParcelFileDescriptor.AutoCloseOutputStream writeFd = null;
                    try {
                        writeFd = new ParcelFileDescriptor.AutoCloseOutputStream(writeEnd);
                        byte[] data = new byte[4096];
                        while (true) {
                            // Writes block while the pipe buffer is full, so the thread finishes
                            // only if the reader keeps draining the read end.
                            int bytesRead = source.read(data, 0, data.length);
                            if (bytesRead > 0) {
                                writeFd.write(data, 0, bytesRead);
                            } else {
                                writeFd.flush();
                                return;
                            }
                        }
                    } catch (IOException exception) {
                        Log.e("FdWrapper", "write to pipe fail ", exception);
                    } finally {
                        try {
                            source.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        try {
                            // Closing the write end is what lets the reader see end of file; the
                            // source is closed first either way.
                            writeFd.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }.start();
        // Returned before any data is written; it is null if the pipe could not be created.
        return readEnd;
    }
}
