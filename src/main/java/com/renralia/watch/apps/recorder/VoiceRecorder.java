/*
 * Plays back one recording file with MediaPlayer and reports state changes and errors to a single
 * listener. load and playFrom create and start a player. pause, stopAndRelease and the completion
 * and error callbacks move the shared state field between IDLE, PLAYING and PAUSED. setState
 * notifies the listener only on a real change. The constructor and reset create the external
 * voice_recorder directory when it is missing.
 */
package com.renralia.watch.apps.recorder;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

public class VoiceRecorder implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public static final int STATE_IDLE = 0;
    public static final int STATE_PLAYING = 2;
    public static final int STATE_PAUSED = 3;
    /**
     * Error codes share numbers with states, but they go through onError and never through
     * onStateChanged.
     */
    public static final int ERROR_RECORDING = 1;
    public static final int ERROR_PLAYING = 2;
    private int state = STATE_IDLE;
    private StateListener listener = null;
    private long startTime = 0;
    /**
     * Length of the loaded file in whole seconds, set when a new player is prepared and cleared by
     * reset.
     */
    private int duration = 0;
    private File currentFile = null;
    private File folder = null;
    private MediaPlayer player = null;
    private Context context;


    public VoiceRecorder(Context context) {
        this.context = context;

        final File voiceRecorderDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/voice_recorder");
        if (!voiceRecorderDir.exists()) {
            voiceRecorderDir.mkdirs();
        }
        folder = voiceRecorderDir;
    }

    public void setListener(StateListener listener) {
        this.listener = listener;
    }

    public int getState() {
        return state;
    }

    public int getPosition() {
        // Elapsed playback in whole seconds, so 65400 ms gives 65. It is 0 when idle or when there
        // is no player.
        if ((state == STATE_PLAYING || state == STATE_PAUSED) && player != null)
            return player.getCurrentPosition() / 1000;
        else
            return 0;
    }

    public float getProgress() {
        // Fraction already played, so 30000 ms of a 120000 ms file gives 0.25.
        if (player != null)
            return (float) player.getCurrentPosition() / (float) player.getDuration();
        else
            return 0.0f;
    }

    public int getDuration() {
        return duration;
    }

    public void reset() {
        release();
        duration = 0;
        currentFile = null;

        state = STATE_IDLE;

        final File voiceRecorderDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/voice_recorder");
        if (!voiceRecorderDir.exists()) {
            voiceRecorderDir.mkdirs();
        }
        folder = voiceRecorderDir;

        // This calls notifyState directly, so the listener hears IDLE even when the state already
        // was IDLE. If release stopped a player, the listener hears IDLE twice.
        notifyState(state);
    }

    public void load(File file) {
        if (file != null && file.exists()) {
            currentFile = file;
            // Releasing first leaves the state IDLE, so playFrom builds a new player for the new
            // file instead of resuming the old one.
            release();
            playFrom(0.0f);
        }
    }

    public void playFrom(float position) {
        // Resuming reuses the paused player. position is a fraction of the length, so 0.5 of a
        // 120000 ms file seeks to 60000 ms.
        if (getState() == STATE_PAUSED) {
            // startTime is moved back by the milliseconds already played so it marks when playback
            // would have begun.
            startTime = System.currentTimeMillis() - player.getCurrentPosition();
            player.seekTo((int) (position * (float) player.getDuration()));
            player.start();
            setState(STATE_PLAYING);
        } else {
            release();

            player = new MediaPlayer();
            try {
                player.setDataSource(currentFile.getAbsolutePath());
                player.setOnCompletionListener(this);
                player.setOnErrorListener(this);
                // prepare is synchronous, so the length is known for the seek and for the duration
                // field right after.
                player.prepare();

                player.seekTo((int) (position * (float) player.getDuration()));
                player.start();

                duration = player.getDuration() / 1000;
            } catch (IllegalArgumentException e) {
                notifyError(ERROR_PLAYING);
                // On failure the player reference is dropped and the state stays unchanged. A bad
                // data source reports ERROR_PLAYING and an I/O failure reports ERROR_RECORDING.
                player = null;
                return;
            } catch (IOException e) {
                notifyError(ERROR_RECORDING);
                player = null;
                return;
            }
            startTime = System.currentTimeMillis();
            setState(STATE_PLAYING);
        }
    }

    public void pause() {
        if (player != null) {
            player.pause();
            setState(STATE_PAUSED);
        }
    }

    public void stopAndRelease() {
        if (player != null) {
            player.stop();
            player.release();
            player = null;
            setState(STATE_IDLE);
        }
    }

    public void release() {
        stopAndRelease();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (player != null) {
            player.release();
            player = null;
            setState(STATE_IDLE);
        }
        notifyError(ERROR_RECORDING);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Finished playback stops and frees the player and returns to IDLE, so the next playFrom
        // starts a fresh player from currentFile.
        release();
    }

    public void setState(int s) {
        if (s != state) {
            state = s;
            notifyState(state);
        }
    }

    private void notifyState(int state) {
        if (listener != null)
            listener.onStateChanged(state);
    }

    public void notifyError(int error) {
        if (listener != null)
            listener.onError(error);
    }

    public interface StateListener {
        void onStateChanged(int state);

        void onError(int error);
    }
}
