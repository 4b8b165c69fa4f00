/*
 * Feeds ScreenShotService a PNG of a watch screenshot and checks what it leaves in the album. It
 * expects one JPEG under Pictures in the screenshot folder, a media-scanner broadcast for that
 * file, and the shot drawn onto a 500-pixel-wide template. NATIVE graphics mode gives real pixel
 * data, so compressing, decoding and reading pixels behave as on a device.
 */
package com.renralia.companion.screenshot;

import static com.renralia.companion.host.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;

import com.renralia.companion.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * A watch screenshot saved to the album, with the bytes that CompanionMessageReceiver passes on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenShotTest {

    @Test
    public void screenshotIsDrawnOnTheTemplateAndScanned() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Bitmap shot = Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888);
        // A plain yellow 320 by 320 shot makes its pixels easy to tell from the template's.
        shot.eraseColor(Color.YELLOW);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        shot.compress(Bitmap.CompressFormat.PNG, 100, png);

        ScreenShotService.startSaveToAlbum(app, png.toByteArray());
        File dir = new File(Environment.getExternalStorageDirectory(), "Pictures/" + app.getString(R.string.screenshotPath));
        Intent[] scan = new Intent[1];
        // The save runs asynchronously, and the scan broadcast marks that it is done; the loop
        // keeps the last scan intent seen.
        waitFor("the scan broadcast", () -> {
            for (Intent intent : shadowOf(app).getBroadcastIntents()) {
                if (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(intent.getAction())) {
                    scan[0] = intent;
                }
            }
            return scan[0] != null;
        });
        File[] saved = dir.listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".jpg"));
        assertEquals(Uri.fromFile(saved[0]), scan[0].getData());

        Bitmap album = BitmapFactory.decodeFile(saved[0].getPath());
        assertEquals(500, album.getWidth());
        // Adding 160, half the shot's 320 pixels, to (90, 140) probes the shot's middle if it is
        // drawn from that corner; high red with low blue accepts yellow after JPEG loss.
        assertTrue(Color.red(album.getPixel(90 + 160, 140 + 160)) > 200 && Color.blue(album.getPixel(90 + 160, 140 + 160)) < 60);
        // Two pixels in from (90, 140) the template's blue must show, so the yellow may not cover
        // that point.
        assertTrue(Color.blue(album.getPixel(92, 142)) > 200);
    }
}
