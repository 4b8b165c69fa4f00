/*
 * Drives the watch battery and screenshot screens against a paired WatchStandIn and checks that
 * the screens' requests reach the watch side and that the replies are rendered. Each test builds
 * the activity and waits until the request path shows up among the watch's last messages. It then
 * replies on that same path through answer and waits for the view to fill before asserting. The
 * @Before step finishes only once the messenger reports a connection, so the requests sent during
 * setup have a link to travel over.
 */
package com.renralia.companion;

import static com.renralia.companion.host.AppHost.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.renralia.android.wearable.AppKeyGen;
import com.renralia.companion.host.AppHost;
import com.renralia.standin.WatchStandIn;
import com.renralia.watch.WatchMessenger;
import com.renralia.watch.common.ByteEncoder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;

/**
 * The watch's battery and screen, home grid entries 3 and 5, opened with the intent the home
 * gives them (the class, no extras), from the app's start with the watch stand-in paired.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatchInfoTest {
    private Application app;
    private WatchStandIn watch;

    @Before
    public void pairWatch() throws Exception {
        app = RuntimeEnvironment.getApplication();
        watch = AppHost.pairWatch(app);
        waitFor("the connection", () -> WatchMessenger.getInstance().isConnected());
    }

    /**
     * Replies as the watch would: the message is addressed to the app's own package, carries the
     * signature AppKeyGen derives for that package, and uses the path the screen asked on.
     */
    private void answer(String path, byte[] data) throws Exception {
        watch.sendMessage(app.getPackageName(), AppKeyGen.getAppKey(app, app.getPackageName()).signature, path, data);
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void batteryShowsTheWatchsLevelChargingAndRunTime() throws Exception {
        WatchBattreyActivity battery = Robolectric.buildActivity(WatchBattreyActivity.class,
                new Intent(app, WatchBattreyActivity.class)).setup().get();
        waitFor("both requests", () -> watch.lastMessage("/companion/get_watch_battery") != null
                && watch.lastMessage("/companion/get_watch_runtime") != null);

        // The level and scale are read as a ratio, so 40 of 50 must show as 80%; the plugged and
        // status values sent here are the ones the screen must show as charging.
        answer("/companion/get_watch_battery", "{\"level\":40,\"scale\":50,\"plugged\":1,\"status\":2}".getBytes());
        // The runtime arrives in milliseconds: 3723000 ms is 3723 s, which is 1 h 2 min 3 s, so
        // the label must read 1:02:03.
        answer("/companion/get_watch_runtime", "3723000".getBytes());
        waitFor("the answers shown", () -> !text(battery, R.id.tv_watch_runtime).isEmpty()
                && !text(battery, R.id.tv_battery_level).isEmpty());
        assertEquals("80%", text(battery, R.id.tv_battery_level));
        assertEquals(app.getString(R.string.watch_battery_charging), text(battery, R.id.tv_battery_plugged));
        assertEquals(app.getString(R.string.watch_runtime, "1:02:03"), text(battery, R.id.tv_watch_runtime));
    }

    @Test
    public void screenshotShowsTheWatchsPictureAtItsSize() throws Exception {
        ScreenShotActivity screen = Robolectric.buildActivity(ScreenShotActivity.class,
                new Intent(app, ScreenShotActivity.class)).setup().get();
        waitFor("the request", () -> watch.lastMessage("/companion/get_watch_screen") != null);

        // A 120 by 80 PNG, compressed for real under native graphics mode, is wrapped with
        // ByteEncoder.encode as the reply body. The drawable shown must report those same 120 by
        // 80 pixels as its intrinsic size.
        Bitmap shot = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
        shot.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        shot.compress(Bitmap.CompressFormat.PNG, 100, png);
        answer("/companion/get_watch_screen", ByteEncoder.encode(png.toByteArray()));
        ImageView image = (ImageView) screen.findViewById(R.id.iv_screenshot);
        waitFor("the picture", () -> image.getDrawable() != null);
        Drawable picture = image.getDrawable();
        assertEquals(120, picture.getIntrinsicWidth());
        assertEquals(80, picture.getIntrinsicHeight());
    }
}
