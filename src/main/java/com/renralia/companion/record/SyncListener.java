/*
 * One callback per finished recording download; RecorderActivity counts these calls to know when a
 * sync is complete.
 */
package com.renralia.companion.record;

/**
 * 录音同步监听器
 */
public interface SyncListener {
    void onSyncFinishOne();
}
