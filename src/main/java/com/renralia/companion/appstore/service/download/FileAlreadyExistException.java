/*
 * DownloadException subtype with a message only, so getExtra returns null.
 */
package com.renralia.companion.appstore.service.download;

public class FileAlreadyExistException extends DownloadException {
    public FileAlreadyExistException(String text) {
        super(text);
    }
}
