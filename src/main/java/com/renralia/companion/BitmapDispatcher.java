/*
 * Hands a Bitmap from notifyBitmap to one registered listener through a lazily created shared
 * instance. The listener must be set first, since notifyBitmap calls it without a check.
 */
package com.renralia.companion;

import android.graphics.Bitmap;

public class BitmapDispatcher {
    private static BitmapDispatcher instance = null;
    /**
     * Static, so the listener belongs to the class rather than to the instance; setListener
     * replaces any earlier one.
     */
    private static BitmapListener listener;
    public static BitmapDispatcher getInstance(){
        if (instance==null){
            instance=new BitmapDispatcher();
        }
        return instance;
    }
    private BitmapDispatcher(){
    }
    public void setListener(BitmapListener l){
        listener=l;
    }
    public void notifyBitmap(Bitmap bm){
        listener.onBitmap(bm);
    }
    public interface BitmapListener{
        public void onBitmap(Bitmap bm);
    }
}
