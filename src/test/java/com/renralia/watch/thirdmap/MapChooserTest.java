/*
 * Robolectric tests of ThirdPartyMapChooseActivity, which shows rows only for installed map apps,
 * starts the tapped app with a route or a point, and can remember it as the default. Each test
 * fakes installs through the shadow package manager, giving each app a colour drawable as its
 * icon. It then opens the chooser, either through a paired watch's navigation message or directly
 * through open. Finally it reads the next started activity and the "setting" preferences. When no
 * map app is installed, the chooser shows a toast and finishes.
 */
package com.renralia.watch.thirdmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.renralia.android.wearable.AppKeyGen;
import com.renralia.companion.R;
import com.renralia.companion.host.AppHost;
import com.renralia.standin.WatchStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The map chooser, opened by speech's map navigation (or with the extras of a point): the installed
 * map apps' rows, the default map, navigation and point requests, and no map app at all.
 */
@RunWith(RobolectricTestRunner.class)
public class MapChooserTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * This test takes the real path in: the watch's message reaches the app, and the app starts
     * the chooser itself. The test then builds that recorded intent into an activity, so the
     * chooser's extras are whatever the app made of the JSON.
     */
    @Test
    public void defaultMapIsStoredAndGaodeNavigates() throws Exception {
        Drawable gaodeIcon = install("com.autonavi.minimap", Color.BLUE);
        install("com.google.android.apps.maps", Color.GREEN);
        // Speech's map navigation, the watch's one-box answer, opens it with two map apps and no default.
        WatchStandIn watch = AppHost.pairWatch(app);
        // The message is signed with AppKeyGen's key for this app's own package name. Its
        // endAddress is what makes the tap below ask for a route rather than a point.
        watch.sendMessage(app.getPackageName(), AppKeyGen.getAppKey(app, app.getPackageName()).signature, "/action/onebox/navigation",
                "{\"startAddress\":\"Here\",\"endAddress\":\"Airport\",\"startPoint\":\"39.9,116.4\",\"endPoint\":\"40.08,116.58\"}".getBytes());
        // Delivery is asynchronous, so the test polls until an activity start is recorded. Peeking
        // leaves the intent in place for getNextStartedActivity to take.
        AppHost.waitFor("the chooser", () -> shadowOf(app).peekNextStartedActivity() != null);
        ThirdPartyMapChooseActivity chooser = Robolectric.buildActivity(ThirdPartyMapChooseActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        // There are rows for four map apps, but only the two installed here are visible.
        assertEquals(View.GONE, chooser.findViewById(R.id.baidu_linearlayout).getVisibility());
        assertEquals(View.VISIBLE, chooser.findViewById(R.id.gaode_linearlayout).getVisibility());
        assertEquals(View.VISIBLE, chooser.findViewById(R.id.google_linearlayout).getVisibility());
        assertEquals(View.GONE, chooser.findViewById(R.id.sogo_linearlayout).getVisibility());
        // This checks identity, not equality: the row must show the very drawable the package
        // manager returns for Gaode.
        assertSame(gaodeIcon, ((ImageView) chooser.findViewById(R.id.gaode_imageview)).getDrawable());

        // The default box must be ticked before the row is tapped. The tap both launches the app
        // and, when the box is ticked, stores its package; the second test taps without ticking,
        // and nothing is stored.
        chooser.findViewById(R.id.default_checkbox).performClick();
        chooser.findViewById(R.id.gaode_linearlayout).performClick();
        // Each getNextStartedActivity call removes the intent it returns, so this is the launch
        // caused by the tap, not the chooser's own start, which was taken above.
        Intent navigation = shadowOf(app).getNextStartedActivity();
        assertEquals("com.autonavi.minimap", navigation.getPackage());
        assertTrue(navigation.getDataString().startsWith("androidamap://route?"));
        assertEquals("com.autonavi.minimap",
                app.getSharedPreferences("setting", Context.MODE_PRIVATE).getString("defaultPOIMap", null));
        // Launching a map app also closes the chooser.
        assertTrue(chooser.isFinishing());
    }

    /**
     * With only a name and the start point from open, the tap shows that place as a point, with
     * the name passed as poiname.
     */
    @Test
    public void withoutAnEndAddressAPointIsShown() {
        install("com.autonavi.minimap", Color.BLUE);
        ThirdPartyMapChooseActivity chooser = open(new Intent().putExtra("name", "Station"));
        chooser.findViewById(R.id.gaode_linearlayout).performClick();
        Intent point = shadowOf(app).getNextStartedActivity();
        assertTrue(point.getDataString().startsWith("androidamap://viewMap?"));
        assertTrue(point.getDataString().contains("poiname=Station"));
        // Robolectric gives each test fresh preferences, so this null shows only that a tap
        // without the box ticked stores nothing.
        assertEquals(null, app.getSharedPreferences("setting", Context.MODE_PRIVATE).getString("defaultPOIMap", null));
    }

    /**
     * With no app installed there is no row to tap. The chooser reports this in a toast and is
     * already finishing once setup returns.
     */
    @Test
    public void withNoMapAppTheChooserCloses() {
        ThirdPartyMapChooseActivity chooser = open(new Intent().putExtra("name", "Station"));
        assertEquals(app.getString(R.string.no_map), ShadowToast.getTextOfLatestToast());
        assertTrue(chooser.isFinishing());
    }

    /**
     * Builds the chooser directly with a start point (lat, lng, centerAddress). putExtras then
     * copies the given intent's extras over these, so a test can add or replace keys such as name.
     */
    private ThirdPartyMapChooseActivity open(Intent extras) {
        Intent intent = new Intent(app, ThirdPartyMapChooseActivity.class).putExtra("lat", "39.9").putExtra("lng", "116.4")
                .putExtra("centerAddress", "Here").putExtras(extras);
        return Robolectric.buildActivity(ThirdPartyMapChooseActivity.class, intent).setup().get();
    }

    /**
     * Registers the package with the shadow package manager and gives it a solid-colour icon. The
     * drawable is returned so a test can compare the shown icon by identity; the colour only makes
     * the drawables distinct.
     */
    private Drawable install(String packageName, int color) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
        Drawable icon = new ColorDrawable(color);
        shadowOf(app.getPackageManager()).setApplicationIcon(packageName, icon);
        return icon;
    }
}
