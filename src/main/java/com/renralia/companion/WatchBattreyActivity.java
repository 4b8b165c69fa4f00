/*
 * Screen that registers itself with both dispatchers before sending the two requests, so neither
 * answer finds no listener. Each answer is handled on its own, in whatever order the watch
 * replies, and each moves its text update to the main thread. The level is shown as a percent of
 * scale, charging from plugged, and the run time as elapsed hours, minutes and seconds.
 */
package com.renralia.companion;

import android.os.Bundle;
import android.text.format.DateUtils;
import android.widget.TextView;

import com.renralia.companion.base.BaseActivity;
import com.renralia.companion.bean.WatchBatteryInfo;
import com.renralia.watch.WatchMessenger;

/**
 * The watch's battery (home grid entry 3): asks the watch for its battery and its run time and
 * shows its answers, which CompanionMessageReceiver hands to the two dispatchers. The listeners
 * stay set when the screen goes, as the dispatchers call them unchecked.
 */
public class WatchBattreyActivity extends BaseActivity implements BatteryInfoDispatcher.BatteryInfoListener,
        LongDispatcher.LongListener {
    private TextView levelText;
    private TextView pluggedText;
    private TextView runtimeText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_watch_battery);
        setTitle(R.string.watch_battery_title);
        levelText = (TextView) findViewById(R.id.tv_battery_level);
        pluggedText = (TextView) findViewById(R.id.tv_battery_plugged);
        runtimeText = (TextView) findViewById(R.id.tv_watch_runtime);
        BatteryInfoDispatcher.getInstance().setListener(this);
        LongDispatcher.getInstance().setListener(this);
        WatchMessenger.getInstance().sendMessage("/companion/get_watch_battery");
        WatchMessenger.getInstance().sendMessage("/companion/get_watch_runtime");
    }

    @Override
    public void onBatteryInfo(final WatchBatteryInfo info) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Integer percent, cut down: level 37 of scale 50 gives 3700 / 50 = 74%.
                levelText.setText(info.level * 100 / info.scale + "%");
                // Any nonzero plugged value counts as charging.
                pluggedText.setText(info.plugged != 0 ? R.string.watch_battery_charging : R.string.watch_battery_not_charging);
            }
        });
    }

    /**
     * The watch's run time in milliseconds.
     */
    @Override
    public void onLongValue(final long longValue) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // formatElapsedTime takes seconds: 3,725,000 ms becomes 3725 s, shown as 1:02:05.
                runtimeText.setText(getString(R.string.watch_runtime, DateUtils.formatElapsedTime(longValue / 1000)));
            }
        });
    }
}
