/*
 * Watches content changes. For the external audio media URI or the external volume root, it sends
 * empty message 3 to the handler it was built with. That handler is also where ContentObserver
 * delivers these callbacks.
 */
package com.renralia.companion.music.observer;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

public class MediaStoreObserver extends ContentObserver {

    private Handler handler;

    public MediaStoreObserver(Handler handler) {
        super(handler);
        this.handler = handler;
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        super.onChange(selfChange, uri);
        Log.e("music", "onChange: " + selfChange + " uri:" + Uri.parse(uri.toString()));
        if(uri.toString().equals("content://media/external/audio/media") || uri.toString().equals("content://media/external")){
            handler.sendEmptyMessage(3);
        }
    }

    @Override
    public void onChange(boolean selfChange) {
        // The callback without a URI only logs.
        super.onChange(selfChange);

        Log.e("music", "onChange: " + selfChange);

    }
}
