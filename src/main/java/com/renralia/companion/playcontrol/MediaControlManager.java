/*
 * Bridges the phone's media player and the watch. It receives playback callbacks from a
 * PlaybackControl, keeps the latest metadata, artwork, capabilities and playing flag, and
 * publishes them as a data item. It also turns watch commands into media keys, ratings and volume
 * steps. The controller is created on the main thread according to the SDK level, and start() must
 * run before any callback so the "Media" HandlerThread and its handler exist. Callbacks only
 * record state and post message 1001 or 1002; MediaHandler reads the fields when it handles the
 * message, so each send carries the latest state. stop() undoes what start() registered.
 */
package com.renralia.companion.playcontrol;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;

import com.renralia.android.wearable.Asset;
import com.renralia.android.wearable.DataMap;
import com.renralia.android.wearable.PutDataBuilder;
import com.renralia.android.wearable.Wearable;
import com.renralia.companion.R;
import com.renralia.companion.WatchApiClient;
import com.renralia.watch.MessageListener;
import com.renralia.watch.MessageRouter;
import com.renralia.watch.WatchMessenger;

import java.io.ByteArrayOutputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * Responsible to deal with all the media action request from watch side. And send
 * the latest status to watch side.
 *
 */
public class MediaControlManager implements PlaybackListener , MessageListener {
    
    /**
     * Maps the command strings sent by the watch to the Android media key codes passed to the
     * controller.
     */
    private static final HashMap<String, Integer> commandKeyCodes = new HashMap<>();

    static {
        commandKeyCodes.put("togglepause", KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        commandKeyCodes.put("stop", KeyEvent.KEYCODE_MEDIA_STOP);
        commandKeyCodes.put("previous", KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        commandKeyCodes.put("next", KeyEvent.KEYCODE_MEDIA_NEXT);
        commandKeyCodes.put("play", KeyEvent.KEYCODE_MEDIA_PLAY);
        commandKeyCodes.put("pause", KeyEvent.KEYCODE_MEDIA_PAUSE);
    }
    
    private Context context;
    /**
     * Set from the watch's "music_card" flag; while it is false the volume observer reports
     * nothing.
     */
    private boolean musicCardEnabled;
    private Bundle metadataBundle = null;
    /**
     * Last transport flags from the controller. It starts at 0 and changes, and a send is posted,
     * only when a different value arrives.
     */
    private int capabilities;
    private boolean playing = false;
    /**
     * Playing flag of the last data item actually sent. Together with playing, it lets one final
     * paused update through after playback stops.
     */
    private boolean lastSentPlaying = false;
    private HandlerThread mediaThread;
    private Handler mediaHandler;
    /**
     * Created on the first send and reused afterwards, so keys written by earlier sends stay in
     * its map unless a later send overwrites them.
     */
    private PutDataBuilder dataSender;
    private Handler mainHandler;
    
    private Asset artworkAsset;
    /**
     * Soft cache of the decoded default artwork, so the image is decoded again only after the
     * garbage collector clears it.
     */
    private SoftReference<Bitmap> artworkRef;
    private Asset appIconAsset;
    private PlaybackControl controller;
    /**
     * Time of the last playback state change, used to hold back clearing the watch data for 500 ms
     * after it.
     */
    private long lastPlayTime = 0l;
    private ContentObserver volumeObserver;
    
    private void postSendMediaData() {
        // mediaHandler exists only after start() has run on the main thread. Each post queues one
        // send.
        Message msg = Message.obtain(mediaHandler, 1001);
        msg.sendToTarget();
    }
    
    private void postSendAppInfo() {
        Message msg = Message.obtain(mediaHandler, 1002);
        msg.sendToTarget();
    }
    
    public MediaControlManager(Context context) {
        this.context = context;
        // Controller creation runs on the main looper, so controller stays null until this
        // runnable has run; onMessageReceived checks for that.
        mainHandler = new Handler(Looper.getMainLooper());
        
        mainHandler.post(new Runnable(){
            @Override
            public void run() {
                // LOLLIPOP and later use the media session implementation, KITKAT uses the remote
                // control one, and anything older uses the hidden API implementation.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    controller = new MediaSessionPlayer(MediaControlManager.this.context,
                            MediaControlManager.this);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    controller = new RemoteControlPlayer(MediaControlManager.this.context,
                            MediaControlManager.this);
                } else {
                    controller = new LegacyMediaControl(MediaControlManager.this.context,
                            MediaControlManager.this);
                }
            }});
    }
    
    private boolean hasSentPlaying() {
        return lastSentPlaying;
    }
    
    /**
     * Encodes the bitmap as PNG, which is lossless, so the quality value has no effect. A null
     * bitmap gives a null asset.
     */
    public static Asset bitmapToAsset(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        
        return Asset.createFromBytes(os.toByteArray());
    }
    
    @Override
    public void onArtworkChanged(Bitmap bitmap) {
        if (bitmap == null) {
            // When there is no artwork, the default background is sent instead, replacing the
            // asset from the previous track.
            artworkAsset = bitmapToAsset(loadDefaultArtwork());
        } else {
            artworkAsset = bitmapToAsset(bitmap);
        }
        
        postSendMediaData();
    }

    private Bitmap loadDefaultArtwork() {
        Bitmap defaultBmp;
        if (artworkRef == null || artworkRef.get() == null) {
            defaultBmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_artwork_bg);
            artworkRef = new SoftReference<Bitmap>(defaultBmp);
        }
        
        return artworkRef.get();
    }

    @Override
    public void onClientChanged(boolean cleared, String clientPkg) {
        if (cleared) {
            playing = false;
            // The watch data is deleted only if at least 500 ms have passed since the last state
            // change. With a state change at 1000 ms and a clear at 1300 ms, only 300 ms have
            // passed, so nothing is deleted and the watch keeps its data.
            if (System.currentTimeMillis() - lastPlayTime >= 500l) {
                postSendAppInfo();
            }
            return;
        }
        
        if (clientPkg != null) {
            try {
                PackageManager pkgManager = context.getPackageManager();
                Drawable appIcon = pkgManager.getApplicationIcon(clientPkg);
                if (appIcon != null) {
                    Bitmap bmp;
                    // Icons that are not plain bitmaps are drawn into a new ARGB_8888 bitmap at
                    // their intrinsic size.
                    if (appIcon instanceof BitmapDrawable) {
                        bmp = ((BitmapDrawable) appIcon).getBitmap();
                    } else {
                        bmp = Bitmap.createBitmap(appIcon.getIntrinsicWidth(), 
                                appIcon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(bmp);
                        appIcon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                        appIcon.draw(canvas);
                    }
                    
                    appIconAsset = bitmapToAsset(bmp);
                    postSendMediaData();
                }
            } catch (Exception e) {
                // Any failure, including an unknown package, is logged and leaves the previous
                // icon in place.
                Log.w("companion.playcontrl", "get app icon fail for package " + clientPkg, e);
            }
        }
    }

    @Override
    public void onMetadataChanged(Bundle metadata) {
        if (metadata == null) {
            return;
        }
        
        // The bundle is replaced as a whole, not merged with the previous one.
        metadataBundle = metadata;
        postSendMediaData();
    }

    @Override
    public void onPlaybackStateChanged(int state) {
        Log.d("companion.playcontrl", "play state-" + state);
        // Every state change is stamped, even one that leaves the playing flag unchanged.
        lastPlayTime = System.currentTimeMillis();
        int oldValue = playing ? 1 : 0;

        playing = false;
        switch(state){
            // states counted as playing
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                playing = true;
                break;
            default:
                break;
        }
        
        int newValue = playing ? 1 : 0;
        // Only a change of the playing flag posts a send. Going from not playing to state 3 posts
        // one, while state 2 when already not playing posts nothing.
        if (newValue != oldValue) {
            postSendMediaData();
        }
    }
    
    @Override
    public void onActionsChanged(int actions) {
        if (actions != capabilities) {
            capabilities = actions;
            // capabilities is updated before the post, so the queued send already sees the new
            // flags.
            postSendMediaData();
        }
    }
    
    public void start() {
        mainHandler.post(new Runnable(){
            @Override
            public void run() {
                // This runs on the main thread, so the Handler created for the observer below
                // delivers its callbacks on the main looper.
                mediaThread = new HandlerThread("Media");
                mediaThread.start();
                mediaHandler = new MediaHandler(mediaThread.getLooper());
                volumeObserver = new VolumeObserver(MediaControlManager.this.context.getApplicationContext(), 
                        new Handler());
                // The observer watches all system settings, including descendants, so it fires on
                // any setting change and checks the volume itself.
                MediaControlManager.this.context.getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, 
                        true , volumeObserver);
                // From here on, watch messages under /mediacontrols arrive in onMessageReceived.
                MessageRouter.register("/mediacontrols", MediaControlManager.this);
            }});
    }
    
    public void stop() {
        mainHandler.post(new Runnable(){
            @Override
            public void run() {
                MediaControlManager.this.context.getContentResolver().unregisterContentObserver(volumeObserver);
                MessageRouter.unregister("/mediacontrols");
                if (mediaThread != null) {
                    // quitSafely still handles messages already due before the thread ends.
                    mediaThread.quitSafely();
                    mediaThread = null;
                }
            }});
    }
    
    private class MediaHandler extends Handler{

        public MediaHandler(Looper looper) {
            super(looper);
        }
        
        /**
         * Builds a description for the log only, with each flag name followed by a hyphen. For
         * 0x84 it gives "NEXT-PLAY-", because trim removes whitespace only.
         */
        private String describeCapabilities(int capabilities) {
            StringBuilder sb = new StringBuilder();
            if ((capabilities & 0x200) != 0) {
                sb.append("RATING-");
            }
            if ((capabilities & 2) != 0) {
                sb.append("REWIND-");
            }
            if ((capabilities & 0x20) != 0) {
                sb.append("STOP-");
            }
            if ((capabilities & 0x40) != 0) {
                sb.append("FAST_FORWARD-");
            }
            if ((capabilities & 0x80) != 0) {
                sb.append("NEXT-");
            }
            if ((capabilities & 0x10) != 0) {
                sb.append("PAUSE-");
            }
            if ((capabilities & 4) != 0) {
                sb.append("PLAY-");
            }
            if ((capabilities & 8) != 0) {
                sb.append("PLAY_PAUSE-");
            }
            if ((capabilities & 0x100) != 0) {
                sb.append("PLAY_PAUS-");
            }
            if ((capabilities & 1) != 0) {
                sb.append("PREVIOUS-");
            }
            
            return sb.toString().trim();
        }

        private void sendAppInfo(){
            // Removes the media data item from the data layer, clearing what was last published
            // for the watch.
            Wearable.DataApi.deleteDataItems(WatchApiClient.getClient(),
                    MediaUtils.mediaDataUri);
        }
        
        private void sendMediaData() {
            // Data is sent while playing, and once more after playback stops. While playing,
            // lastSentPlaying becomes true; the first paused send still goes out and sets it
            // false; further paused sends are skipped until playback resumes.
            if (playing || hasSentPlaying()) {
                lastSentPlaying = playing;
                String logFormat = "send data with bundle %s, capabilities: %s, artwork %s, app icon %s";
                Log.d("companion.playcontrl",
                        String.format(
                                logFormat,
                                metadataBundle == null ? "null" : metadataBundle,
                                describeCapabilities(capabilities),
                                artworkAsset == null ? "null" : artworkAsset,
                                appIconAsset == null ? "null" : appIconAsset));
                if (dataSender == null) {
                    dataSender = PutDataBuilder.fromPath("/mediacontrols/media_data");
                }

                if (metadataBundle != null) {
                    // Metadata keys are merged over those already in the reused map.
                    dataSender.getDataMap().putAll(DataMap.fromBundle(metadataBundle));
                }
                dataSender.getDataMap().putAsset("playcontrl.artwork", artworkAsset);
                dataSender.getDataMap().putBoolean("playcontrl.playing", playing);
                // The current volume information from MediaUtils is added to every send.
                dataSender.getDataMap().putAll(MediaUtils.getVolumeInfo(context));
                // Each send writes the whole accumulated map to /mediacontrols/media_data.
                Wearable.DataApi.putDataItem(WatchApiClient.getClient(), dataSender.asPutDataRequest());
            }
        }

        // 1001: send the media data, 1002: send the app info
        @Override
        public void handleMessage(Message msg) {
            // Any other message code is ignored.
            switch (msg.what) {
                case 1001:
                    sendMediaData();
                    break;
                case 1002:
                    sendAppInfo();
                default:
                    ;
            }
        }
    }
    
    @Override
    public void onMessageReceived(final MessageRouter.MessageEvent event) {
        // The work moves to the main thread, where the controller is created and where the volume
        // observer reads musicCardEnabled.
        mainHandler.post(new Runnable(){
            @Override
            public void run() {
                if (controller != null) {
                    // The payload is a serialized DataMap. Each key below is optional and handled
                    // on its own, so one message can carry a command, a rating, the music card
                    // flag and a volume step together.
                    DataMap map = DataMap.fromByteArray(event.getMessage().getData());
                    String command = map.getString("command");
                    if (command != null) {
                        controller.sendMediaKey(commandKeyCodes.get(command));
                    }

                    // Integer.MIN_VALUE marks a missing rating; any other value is passed to the
                    // controller.
                    int rating = map.getInt("rating", Integer.MIN_VALUE);
                    if (rating != Integer.MIN_VALUE) {
                        controller.setRating(rating);
                    }
                    
                    if (map.containsKey("music_card")) {
                        musicCardEnabled = map.getBoolean("music_card");
                    }
                    
                    int volume = map.getInt("volume");
                    // Only steps of 1 and -1 are forwarded, matching what adjustVolume accepts.
                    if (volume == 1 || volume == -1) {
                        controller.adjustVolume(volume);
                    }
                }
            }
        });
    }
    
    /**
     * While the music card is enabled, reports music volume changes to the watch as a message,
     * comparing each reading with the last volume it saw.
     */
    public class VolumeObserver extends ContentObserver {
        int lastVolume;
        Context context;

        public VolumeObserver(Context c, Handler handler) {
            super(handler);
            context = c;
            AudioManager mAudioManager = (AudioManager) context
                    .getSystemService(Context.AUDIO_SERVICE);
            // Seeded with the volume at construction, so the first change has a value to compare
            // against.
            lastVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            if (musicCardEnabled) {
                AudioManager mAudioManager = (AudioManager) context
                        .getSystemService(Context.AUDIO_SERVICE);
                int currentVolume = mAudioManager
                        .getStreamVolume(AudioManager.STREAM_MUSIC);
                int delta = lastVolume - currentVolume;
                // A zero difference means some other setting changed, and nothing is sent. Only
                // whether the volume changed matters, not by how much or in which direction.
                if (delta != 0) {
                    DataMap map = MediaUtils.getVolumeInfo(context);
                    WatchMessenger.getInstance().sendMessage(
                            "/mediacontrols/media_volume",
                            map.toByteArray());
                    // lastVolume is refreshed only while the music card is enabled, so the first
                    // change after enabling is compared with the older value.
                    lastVolume = currentVolume;
                }
            }
        }
    }
}
