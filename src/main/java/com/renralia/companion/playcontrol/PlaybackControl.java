package com.renralia.companion.playcontrol;

/**
 * Interface for implement the real media control. After the instance of control
 * created, it may use the listener instance provided in constructor to deliver 
 * synchronize status change again. 
 * 
 */
public interface PlaybackControl {
    
    /**
     * To send the media control key, eg. previous, next etc.
     * @param keycode the value defined in {@link android.view.KeyEvent#KEYCODE_MEDIA_PAUSE} etc.
     */
    void sendMediaKey(int keycode);
    
    /**
     * Adjust the current play volume.
     * @param adjust 1 increase volume, -1 decrease volume.
     */
    void adjustVolume(int adjust);
    
    /**
     * Set the rating of the current media.
     * @param rating the rating value received from the watch.
     */
    void setRating(int rating);
}
