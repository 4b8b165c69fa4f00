package com.umeng.update;

/**
 * Stand-in for the Umeng app-update SDK's answer: the newer release that the update server found.
 */
public class UpdateResponse {
    public final String version;
    public final String notes;
    public final String apkUrl;

    public UpdateResponse(String version, String notes, String apkUrl) {
        this.version = version;
        this.notes = notes;
        this.apkUrl = apkUrl;
    }
}
