/*
 * Plain data holder; both fields are public and read as sent.
 */
package com.renralia.wear.voicesearch;

/**
 * What the watch sends with /speech/start_record: its version and the recognition mode.
 */
public class SpeechParam {
    public int versionCode;
    public String startMode;
}
