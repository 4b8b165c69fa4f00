/*
 * Helpers shared by the tests. waitFor polls a condition while idling the main looper between
 * checks, showFor draws an activity's window frame by frame so its animations advance, and
 * pairWatch uses waitFor to wait for the app's client and channel handler before connecting a
 * WatchStandIn. Because everything waits through waitFor, a condition that never holds fails the
 * test after the deadline instead of hanging it.
 */
package com.renralia.companion.host;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import com.renralia.android.channel.ChannelHandler;
import com.renralia.companion.WatchApiClient;
import com.renralia.standin.WatchStandIn;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Waits on the app as it runs under Robolectric, and pairs the watch stand-in with it.
 */
public final class AppHost {
    private AppHost() {
    }

    /** Runs the main looper until the condition holds; the app's other threads run meanwhile. */
    public static void waitFor(String what, BooleanSupplier condition) {
        // A 20-second wall-clock deadline; the condition is checked before each idle, so one that
        // already holds returns without idling at all.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            // Idling runs only the main-looper tasks that are due; the 10 ms sleep gives the app's
            // background threads real time to progress between checks.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Shows the activity's window for a while, frame by frame as the display does: each frame
     * draws it at the frame's time, so that its views' animations run.
     */
    public static void showFor(Activity activity, long millis) {
        View window = activity.getWindow().getDecorView();
        // The canvas matches the window's size, so the window must already be laid out, since
        // createBitmap rejects a zero width or height.
        Canvas canvas = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
        try {
            // Views read their drawing time from the window's attach info, so that time is set
            // through reflection before each draw to drive the animations.
            Field attachInfo = View.class.getDeclaredField("mAttachInfo");
            attachInfo.setAccessible(true);
            Object frame = attachInfo.get(window);
            Field drawingTime = frame.getClass().getDeclaredField("mDrawingTime");
            drawingTime.setAccessible(true);
            // Frames are 16 ms apart; for millis 100 there are 7 frames, at 0, 16 and so on up to
            // 96, each advancing the clock 16 ms before drawing.
            for (long shown = 0; shown <= millis; shown += 16) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
                // Set after the clock advance, so each draw sees that frame's new uptime.
                drawingTime.setLong(frame, SystemClock.uptimeMillis());
                window.draw(canvas);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Waits until the app's client is connected and has configured its watch link, then lets the
     * watch stand-in connect over it.
     */
    public static WatchStandIn pairWatch(Context context) {
        waitFor("the app's client", () -> WatchApiClient.getClient().isConnected());
        // Waits until the handler exists and its configuration reports role 5002, so the link is
        // configured before the watch connects.
        waitFor("the app's link configuration", () -> ChannelHandler.getInstance() != null
                && ChannelHandler.getInstance().getConnectionConfiguration().getRole() == 5002);
        // Idling the handler's own looper runs its pending work, which waitFor alone would not,
        // since waitFor idles only the main looper.
        shadowOf(ChannelHandler.getInstance().getLooper()).idle();
        WatchStandIn watch = new WatchStandIn(context, "mockNode", "Watch");
        watch.connect();
        // Returns only after the WatchStandIn has recorded at least one connect request, so
        // callers can send messages straight away.
        waitFor("the watch's handshake", () -> !watch.connectRequests.isEmpty());
        return watch;
    }
}
