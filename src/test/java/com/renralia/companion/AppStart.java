/*
 * Walks the app's two launches in order within one test method and prints what reached the watch.
 * The only assertion is that the drawn home picture is not a single flat colour.
 */
package com.renralia.companion;

import static com.renralia.companion.host.AppHost.waitFor;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.renralia.android.wearable.proto.model.DataItemProto;
import com.renralia.android.wearable.protocol.messages.ConnectRequest;
import com.renralia.android.wearable.protocol.messages.MessageRequest;
import com.renralia.android.wearable.protocol.messages.SyncRequest;
import com.renralia.companion.host.AppHost;
import com.renralia.standin.WatchStandIn;
import com.renralia.stream.NService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Set;

/**
 * The app's start under Robolectric, its host: Robolectric creates CompanionApplication, the host
 * does the system's part (SystemHost), and the user has granted NService notification access in
 * the settings. The launcher intent opens MainActivity twice: the first start, before any watch
 * is paired, draws the welcome guide to target/welcome.png once its logo has risen; then the watch
 * stand-in pairs over the mock link, and the second start waits for the linked home and draws it
 * to target/home.png. What the watch received from the phone is printed.
 * Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Grants notification-listener access by writing NService's flattened component name to
        // the secure setting before any activity starts.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, NService.class).flattenToString());
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());

        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class, launch).setup();
        // The welcome screen is left running for a while before it is drawn, so the picture
        // captures its settled state.
        AppHost.showFor(first.get(), 1500);
        File welcome = draw(first.get(), "target/welcome.png");
        // The first activity is paused and stopped but not destroyed before the watch pairs.
        first.pause().stop();

        WatchStandIn watch = AppHost.pairWatch(app);
        // A sync request from the phone shows the link is up before the second launch.
        waitFor("the phone's sync request", () -> !watch.syncRequests.isEmpty());
        MainActivity home = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        waitFor("the linked home", () -> home.findViewById(R.id.rl_status_linked).getVisibility() == View.VISIBLE);
        // An extra wait in seconds, read from the start.seconds system property with a default of
        // 2. The idle after it runs UI work posted meanwhile, before drawing.
        Thread.sleep(Long.getLong("start.seconds", 2) * 1000);
        shadowOf(Looper.getMainLooper()).idle();
        File homePicture = draw(home, "target/home.png");
        Bitmap drawn = BitmapFactory.decodeFile(homePicture.getPath());
        Set<Integer> colours = new HashSet<>();
        // Samples the middle column every 10 pixels. More than one colour means the window drew
        // content rather than a blank fill.
        for (int y = 0; y < drawn.getHeight(); y += 10) {
            colours.add(drawn.getPixel(drawn.getWidth() / 2, y));
        }
        assertTrue("a picture of the home", colours.size() > 1);

        System.out.println("== The watch received from " + app.getClass().getSimpleName());
        for (ConnectRequest request : watch.connectRequests) {
            System.out.println("node handshake: key=" + request.getKey() + " name=" + request.getName());
        }
        for (SyncRequest request : watch.syncRequests) {
            System.out.println("sync request: from seq " + request.getSeqId());
        }
        for (MessageRequest message : watch.messages) {
            // A message with null data prints as an empty string.
            System.out.println("message " + message.getPath() + ": " + new String(message.getData() == null ? new byte[0] : message.getData()));
        }
        for (DataItemProto item : watch.dataItems) {
            System.out.println("data item " + item.getPath() + " (" + item.assets.length + " assets)");
        }
        System.out.println("assets: " + watch.assets.keySet());
        System.out.println("== welcome guide: " + welcome.getAbsolutePath());
        System.out.println("== home: " + homePicture.getAbsolutePath());
    }

    /** Draws the activity's window as it shows, to a PNG file. */
    private static File draw(Activity activity, String path) throws Exception {
        View window = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's size, so the window must already be laid out, since
        // createBitmap rejects a zero width or height.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        // The path is relative to the working directory, and the target directory must already
        // exist, or FileOutputStream throws.
        File file = new File(path);
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
