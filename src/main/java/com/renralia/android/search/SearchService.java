/*
 * Bound service where each bind creates a fresh SearchBroker and returns its binder.
 */
package com.renralia.android.search;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class SearchService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return new SearchBroker(this).asBinder();
    }
}
