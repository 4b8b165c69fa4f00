/*
 * DownloadException subtype with a message only, so getExtra returns null.
 */
package com.renralia.companion.appstore.service.download;

/**
 * 内存不足异常
 */
public class NoMemoryException extends DownloadException {
    public NoMemoryException(String text) {
        super(text);
    }
}
