/*
 * DownloadException subtype with a message only, so getExtra returns null.
 */
package com.renralia.companion.appstore.service.download;

/**
 * 未找到指定 URL
 */
public class SpecifiedUrlIsNotFoundException extends DownloadException {
    public SpecifiedUrlIsNotFoundException(String text) {
        super(text);
    }
}
