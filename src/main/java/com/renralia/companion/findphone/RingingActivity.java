/*
 * Loops the default ringtone while the launching intent asks for it. When told to stop, or when
 * the stop view is tapped, it releases the player and finishes the screen. Every intent, the first
 * or a later one, goes through handleFlag, so one path both starts and stops ringing. player is
 * the only state, and it is null whenever nothing is playing.
 */
package com.renralia.companion.findphone;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.renralia.companion.R;
import com.renralia.companion.base.BaseActivity;

/**
 * The watch's "find my phone": rings the default ringtone while the extra "findPhoneFlag" is true,
 * until the user taps the screen or the watch sends the flag false. singleTop, so the watch's
 * later flag reaches the screen that rings.
 */
public class RingingActivity extends BaseActivity {
    /**
     * Null while not ringing; this also keeps a second player from being started.
     */
    private MediaPlayer player;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ringing);
        findViewById(R.id.stop_ringing).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopRinging();
            }
        });
        handleFlag(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent matching the latest flag.
        setIntent(intent);
        handleFlag(intent);
    }

    private void handleFlag(Intent intent) {
        // A missing extra counts as false, so such an intent stops the ringing and closes the
        // screen.
        if (intent.getBooleanExtra("findPhoneFlag", false)) {
            startRinging();
        } else {
            stopRinging();
        }
    }

    private void startRinging() {
        // A repeated start while already ringing is ignored.
        if (player != null) {
            return;
        }
        try {
            player = new MediaPlayer();
            // Plays on the ring stream, so the ring volume applies.
            player.setAudioStreamType(AudioManager.STREAM_RING);
            player.setDataSource(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
            player.setLooping(true);
            // prepare is synchronous, so start can follow at once; it throws if the ringtone
            // cannot be loaded, and that leads to the catch below.
            player.prepare();
            player.start();
        } catch (Exception e) {
            Log.e("RingingActivity", "can't ring", e);
            player.release();
            player = null;
        }
    }

    private void stopRinging() {
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
        // Finishes even when nothing was ringing, so a false flag on the first launch closes the
        // screen at once.
        finish();
    }

    @Override
    protected void onDestroy() {
        // Releases a player still held if the activity is destroyed without a stop request.
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }
}
