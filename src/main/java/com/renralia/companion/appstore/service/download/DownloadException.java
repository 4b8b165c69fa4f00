/*
 * Base checked exception for download failures. It carries a message and an optional extra string,
 * which stays null with the one-argument constructor.
 */
package com.renralia.companion.appstore.service.download;

public class DownloadException extends Exception {
    private String extra;

    public DownloadException(String text) {
        super(text);
    }

    public DownloadException(String text, String extra) {
        super(text);
        this.extra = extra;
    }

    public String getExtra() {
        return extra;
    }
}
