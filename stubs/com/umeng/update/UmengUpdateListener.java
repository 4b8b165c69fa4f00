package com.umeng.update;

/**
 * Stand-in for the Umeng app-update SDK's listener: the result of a check, on the main thread.
 * Status 0: an update (updateInfo), 1: none, 2: not on Wi-Fi (update only), 3: unreachable or timed out.
 */
public interface UmengUpdateListener {
    void onUpdateReturned(int status, UpdateResponse updateInfo);
}
