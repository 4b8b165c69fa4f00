package com.iflytek.cloud;

/** Stand-in for iFlytek's speech SDK (com.iflytek.cloud): an understanding, as JSON text. */
public class UnderstanderResult {
    private final String json;

    public UnderstanderResult(String json) {
        this.json = json;
    }

    public String getResultString() {
        return json;
    }
}
