/*
 * Follows the current media player on older Android through the hidden remote control display API
 * and passes its state to a PlaybackListener. The constructor registers an inner callback by
 * reflection. The system then calls that callback with a client generation, and only calls
 * matching the generation from the latest setCurrentClientId reach the listener.
 * setCurrentClientId also stores the player's media button PendingIntent and receiver class, which
 * sendMediaKey and sendKeyEvent use to broadcast key events straight to that player; volume goes
 * through AudioManager.
 */
package com.renralia.companion.playcontrol;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.IRemoteControlDisplay;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;

import java.lang.reflect.Method;

public class LegacyMediaControl implements PlaybackControl{

    /**
     * Generation of the current client. setCurrentClientId writes it and every other callback
     * compares against it; it is 0 until the first client arrives.
     */
    private int clientId;
    private final Context context;
    /**
     * Null when no client is set or the client was cleared, which makes sendMediaKey do nothing.
     */
    private PendingIntent mediaButtonIntent;
    private String receiverClass;

    public LegacyMediaControl(Context context, PlaybackListener listener) {
        this.context = context;
        AudioManager audioManager = (AudioManager) 
                context.getSystemService(Context.AUDIO_SERVICE);
        
        RemoteDisplayCallback displayCallback = new RemoteDisplayCallback(listener);
        try {
            // hidden AudioManager API, called by reflection
            Method register = audioManager.getClass().getMethod("registerRemoteControlDisplay",
                    IRemoteControlDisplay.class, int.class, int.class);
            // If registration fails, the error is only logged and no callback ever arrives, so the
            // listener hears nothing and media keys are never sent.
            register.invoke(audioManager, displayCallback, 320, 320);
        } catch (Exception e) {
            Log.e("companion.playcontrl", "register RemoteControlDisplay fial ", e);
        }
    }
    
    /**
     * Convert the remote control metadata to the keys sent to the watch.
     *
     * @param metadata
     * @return the converted metadata
     */
    private static Bundle convertMetadata(Bundle metadata) {
        Bundle sysBundle = new Bundle();
        // Key 7 of the incoming bundle becomes the title, key 1 the album and key 2 the artist. A
        // missing key becomes an empty string, so the outgoing bundle always holds all three
        // entries.
        String strTitle = metadata.getString(Integer.toString(7),"");
        String strAlblum = metadata.getString(Integer.toString(1),"");
        String strArtist = metadata.getString(Integer.toString(2), "");
        sysBundle.putString("playcontrl.title" ,strTitle);
        sysBundle.putString("playcontrl.album" ,strAlblum);
        sysBundle.putString("playcontrl.artist" ,strArtist);
        return sysBundle;
    }

    @Override
    public void adjustVolume(int adjust) {
        // Only single steps are accepted and anything else throws; MediaControlManager only calls
        // this with 1 or -1. FLAG_SHOW_UI shows the system volume panel on the phone.
        if (adjust == 1 || adjust == -1) {
            AudioManager audioManager = (AudioManager) 
                    context.getSystemService(Context.AUDIO_SERVICE);
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                    adjust == 1 ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER,
                            AudioManager.FLAG_SHOW_UI);
        } else {
            throw new IllegalArgumentException("volume adjustment value illegal");
        }
    }

    @Override
    public void sendMediaKey(int keycode) {
        if (mediaButtonIntent != null) {
            Log.d("companion.playcontrl", "dCurrentBroadcastClass > "+receiverClass);
            long nowtime = SystemClock.uptimeMillis();
            // The down event is stamped 1 ms before the up event, so the receiver sees a press
            // followed by a release, as from a real button.
            KeyEvent key_down = new KeyEvent(nowtime-1, nowtime-1, 
                    KeyEvent.ACTION_DOWN, keycode, 0);
            sendKeyEvent(key_down);
            KeyEvent key_up = new KeyEvent(nowtime, nowtime, KeyEvent.ACTION_UP, keycode, 0);
            sendKeyEvent(key_up);
        }
    }

    /**
     * Requires mediaButtonIntent to be set, because the target package is its creator;
     * sendMediaKey checks this before calling. The intent is explicit, naming that package and the
     * receiver class found for it, so only that player gets the key.
     */
    public void sendKeyEvent(KeyEvent key) {
        Intent intent = new Intent();
        intent.setClassName(mediaButtonIntent.getIntentSender().getCreatorPackage(),
                receiverClass);
        intent.putExtra(Intent.EXTRA_KEY_EVENT, key);
        intent.setAction(Intent.ACTION_MEDIA_BUTTON);
        context.sendBroadcast(intent);
    }
    
    /**
     * Receives the system's remote control callbacks and forwards them to the listener. Callbacks
     * whose generation differs from clientId are dropped, so updates from a replaced client never
     * reach the listener.
     */
    private class RemoteDisplayCallback extends IRemoteControlDisplay.Stub {
        private final PlaybackListener listener;
        
        public RemoteDisplayCallback(PlaybackListener listener) {
            this.listener = listener;
        }
        
        @Override
        public void setArtwork(int clientGeneration, Bitmap bitmap){
            if (clientGeneration == clientId) {
                listener.onArtworkChanged(bitmap);
            }
        }

        @Override
        public void setAllMetadata(int clientGeneration, Bundle metadata,
                Bitmap bitmap){
            if (clientGeneration == clientId && metadata != null) {
                // Artwork is forwarded before metadata, and each one makes the manager post its
                // own send.
                Bundle deliver = convertMetadata(metadata);
                listener.onArtworkChanged(bitmap);
                listener.onMetadataChanged(deliver);
            }
        }
        @Override
        public void setCurrentClientId(int clientGeneration, PendingIntent mbr,
                boolean clearing){
            // The generation is updated even when clearing, so late callbacks from the old client
            // are still filtered out.
            clientId = clientGeneration;
            if (clearing) {
                mediaButtonIntent = null;
            } else {
                mediaButtonIntent = mbr;
                if (mediaButtonIntent != null) {
                    // The receiver class is looked up once per client change and reused by every
                    // later key event.
                    receiverClass = MediaUtils.findReceiverClass(context, 
                            mediaButtonIntent.getIntentSender().getCreatorPackage());
                }
            }
            // No package name is passed, so MediaControlManager loads no app icon here; only the
            // cleared flag has an effect.
            listener.onClientChanged(clearing, null);
        }
        @Override
        public void setEnabled(boolean enabled){
        }
        
        @Override
        public void setMetadata(int generationId, Bundle metadata) {
            if (generationId == clientId) {
                listener.onMetadataChanged(convertMetadata(metadata));
            }
        }

        @Override
        public void setPlaybackState(int generationId, int state,
                long stateChangeTimeMs, long currentPosMs, float speed) {
            if (generationId == clientId) {
                // The raw state is passed on unchanged; MediaControlManager decides which values
                // count as playing.
                listener.onPlaybackStateChanged(state);
            }
        }

        @Override
        public void setTransportControlInfo(int generationId, int flags, int posCapabilities) {
            if (generationId == clientId) {
                // The transport flags are passed on as the set of actions the player supports.
                listener.onActionsChanged(flags);
            }
        }
    }
    
    @Override
    public void setRating(int rate) {
    }
}
