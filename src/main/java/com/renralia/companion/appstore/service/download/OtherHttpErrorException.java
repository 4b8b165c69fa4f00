/*
 * DownloadException subtype that can carry a message alone or a message with an extra string.
 */
package com.renralia.companion.appstore.service.download;

/**
 * 其他 HTTP 错误
 */
public class OtherHttpErrorException extends DownloadException {
    public OtherHttpErrorException(String text) {
        super(text);
    }

    public OtherHttpErrorException(String text, String extra) {
        super(text, extra);
    }
}
