/*
 * Screen that sets itself as BitmapDispatcher's listener and only then sends the screen request,
 * so the reply can't arrive with no listener there. onBitmap is not assumed to come on the main
 * thread, so it moves the image update onto it.
 */
package com.renralia.companion;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;

import com.renralia.companion.base.BaseActivity;
import com.renralia.watch.WatchMessenger;

/**
 * The watch's screen (home grid entry 5): asks the watch for a screenshot and shows the picture
 * that CompanionMessageReceiver hands to BitmapDispatcher. The listener stays set when the screen
 * goes, as the dispatcher calls it unchecked.
 */
public class ScreenShotActivity extends BaseActivity implements BitmapDispatcher.BitmapListener {
    private ImageView screenImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screen_shot);
        setTitle(R.string.screenshot_title);
        screenImage = (ImageView) findViewById(R.id.iv_screenshot);
        BitmapDispatcher.getInstance().setListener(this);
        WatchMessenger.getInstance().sendMessage("/companion/get_watch_screen");
    }

    @Override
    public void onBitmap(final Bitmap bm) {
        // runOnUiThread runs the update at once when already on the main thread and posts it
        // otherwise.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                screenImage.setImageBitmap(bm);
            }
        });
    }
}
