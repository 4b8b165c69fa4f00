/*
 * Checks that a share image is a chart bitmap drawn onto a template picture, with the template
 * chosen by the watch model saved in preferences. compose writes a solid green 40×40 chart through
 * BaseShareUtil.composeShareImage into a cache file and decodes the file back. The test compares
 * the result's size and sample pixels against the decoded templates, first with no model saved and
 * then with one stored under "model".
 */
package com.renralia.companion.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.renralia.companion.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The share image: a chart drawn on the template of the watch model the watch reported.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareImageTest {

    /**
     * Every call draws the same green square, so any difference between results comes only from
     * the template that was chosen.
     */
    private static Bitmap compose(Application app, String name) {
        Bitmap chart = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        chart.eraseColor(Color.GREEN);
        File target = new File(app.getCacheDir(), name);
        assertTrue(BaseShareUtil.composeShareImage(app, chart, target));
        return BitmapFactory.decodeFile(target.getPath());
    }

    @Test
    public void chartIsDrawnOnTheTemplateOfTheReportedModel() {
        Application app = RuntimeEnvironment.getApplication();
        Bitmap fitwear = BitmapFactory.decodeResource(app.getResources(), R.drawable.template_fitwear);
        Bitmap lgwatch = BitmapFactory.decodeResource(app.getResources(), R.drawable.template_lgwatch);

        Bitmap plain = compose(app, "plain.jpg");
        assertEquals(fitwear.getWidth(), plain.getWidth());
        assertEquals(fitwear.getHeight(), plain.getHeight());
        // The test expects the chart's top-left corner at (90, 140), so adding 20 on each axis
        // lands at (110, 160), the middle of the 40-pixel square and away from its edges.
        int chart = plain.getPixel(90 + 20, 140 + 20);
        assertTrue(Color.green(chart) > 200 && Color.red(chart) < 60 && Color.blue(chart) < 60);
        // Pixels are compared within a tolerance rather than for equality, because the image is
        // written to a file and decoded again.
        assertClose(fitwear.getPixel(10, 10), plain.getPixel(10, 10));

        // commit writes synchronously, so the next compose already sees the stored model.
        app.getSharedPreferences("isConnected", 0).edit().putString("model", "LG Watch R").commit();
        Bitmap lg = compose(app, "lg.jpg");
        assertClose(lgwatch.getPixel(10, 10), lg.getPixel(10, 10));
        // Guards the check above: if both templates had the same corner pixel, matching it would
        // not show which template was used.
        assertNotEquals(fitwear.getPixel(10, 10), lgwatch.getPixel(10, 10));
    }

    /**
     * Each of red, green and blue may differ by at most 15; alpha is not compared.
     */
    private static void assertClose(int expected, int actual) {
        assertTrue(Math.abs(Color.red(expected) - Color.red(actual)) < 16
                && Math.abs(Color.green(expected) - Color.green(actual)) < 16
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 16);
    }
}
