/*
 * Package-private base for stream helpers that holds a charset name, null until a subclass sets
 * it.
 */
package com.renralia.speech.util.io;

import java.io.Closeable;

abstract class BaseStream implements Closeable {

    private String charset = null;

    public String getCharset() {
        return charset;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

}
