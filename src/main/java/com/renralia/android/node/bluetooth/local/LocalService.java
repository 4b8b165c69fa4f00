/*
 * The service type LocalTransport recognises as the mobile side; it moves its storage before the
 * parent onCreate can open any directory.
 */
package com.renralia.android.node.bluetooth.local;

import com.renralia.android.wearable.WearableService;

public class LocalService extends WearableService {
    @Override
    public void onCreate() {
        // move the app's private data directories to external storage
        DirectoryRedirect.redirectDirs("com.renralia.test.mobile", this);
        super.onCreate();
    }
}
