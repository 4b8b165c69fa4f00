/*
 * IOException carrying the HTTP status code, status message and response body of a rejected
 * upload, with all three also folded into the message text.
 */
package com.renralia.log.strategy;

import java.io.IOException;

/**
 * 致命的日志提交异常
 */
public class UploadException extends IOException {
    final int statusCode;
    final String statusMessage;
    final String responseBody;

    UploadException(int statusCode, String statusMessage, String responseBody) {
        super("HTTP " + statusCode + ": " + statusMessage + ". Response: " + responseBody);
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
        this.responseBody = responseBody;
    }
}
