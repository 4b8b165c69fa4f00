package com.iflytek.cloud;

/** Stand-in for iFlytek's speech SDK (com.iflytek.cloud): a failed session's code and description. */
public class SpeechError extends Exception {
    private final int code;

    public SpeechError(int code, String description) {
        super(description);
        this.code = code;
    }

    public int getErrorCode() {
        return code;
    }

    public String getErrorDescription() {
        return getMessage();
    }
}
