/*
 * Closeable contract for line-based upload writers: open first, then writeLine and flush any
 * number of times, then close to finish the upload.
 */
package com.renralia.log.strategy;

import java.io.Closeable;
import java.io.IOException;

/**
 * 写入器
 */
public abstract class UploadWriter implements Closeable {

    public abstract UploadWriter open() throws IOException;

    public abstract boolean writeLine(String line) throws IOException;

    public abstract UploadWriter flush() throws IOException;

    public abstract void close() throws IOException;

}
