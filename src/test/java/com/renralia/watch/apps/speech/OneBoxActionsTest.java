package com.renralia.watch.apps.speech;

import static com.renralia.companion.host.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.renralia.android.wearable.AppKeyGen;
import com.renralia.companion.R;
import com.renralia.companion.host.AppHost;
import com.renralia.standin.WatchStandIn;
import com.renralia.watch.thirdmap.MapIntentHelper;
import com.renralia.watch.thirdmap.ThirdPartyMapChooseActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The watch's one-box answers that act on the phone ("/action/onebox"), from the app's start:
 * map navigation, a call and a page opened on the phone.
 */
@RunWith(RobolectricTestRunner.class)
public class OneBoxActionsTest {
    /**
     * Map packages the tests install by name through install(); none are present unless a test
     * adds them.
     */
    private static final String GAODE = "com.autonavi.minimap";
    private static final String GOOGLE = "com.google.android.apps.maps";
    private final Application app = RuntimeEnvironment.getApplication();
    private String signature;
    private WatchStandIn watch;

    @Before
    public void pairWatch() throws Exception {
        signature = AppKeyGen.getAppKey(app, app.getPackageName()).signature;
        watch = AppHost.pairWatch(app);
    }

    @Test
    public void oneMapAppNavigatesByCar() throws Exception {
        install(GAODE);
        Intent navigation = navigate();
        // Expected intent built from the same inputs: the start point "39.9,116.4" splits into lat
        // 39.9 and lng 116.4, and the end point into 40.08 and 116.58.
        Intent expected = MapIntentHelper.createNaviIntent("39.9", "116.4", "Home", "Airport", "40.08", "116.58", GAODE, "驾车", null, null);
        // filterEquals compares action, data, type, component and categories, but not extras.
        assertTrue(expected.filterEquals(navigation));
        // The flags must be exactly NEW_TASK, not merely include it.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, navigation.getFlags());
    }

    @Test
    public void twoMapAppsOpenTheChooserUnlessOneIsTheDefault() throws Exception {
        install(GAODE);
        install(GOOGLE);
        Intent chooser = navigate();
        // With two map apps installed and no default stored, the app opens its chooser and passes
        // the addresses, both points and the mode as extras.
        assertEquals(ThirdPartyMapChooseActivity.class.getName(), chooser.getComponent().getClassName());
        assertEquals("Home", chooser.getStringExtra("centerAddress"));
        assertEquals("Airport", chooser.getStringExtra("endAddress"));
        assertEquals("39.9", chooser.getStringExtra("lat"));
        assertEquals("116.4", chooser.getStringExtra("lng"));
        assertEquals("40.08", chooser.getStringExtra("endLat"));
        assertEquals("116.58", chooser.getStringExtra("endLng"));
        assertEquals("驾车", chooser.getStringExtra("mode"));

        // commit writes synchronously, so the default map is stored before the next message is
        // handled.
        app.getSharedPreferences("setting", Context.MODE_PRIVATE).edit().putString("defaultPOIMap", GOOGLE).commit();
        Intent google = navigate();
        assertEquals(GOOGLE, google.getComponent().getPackageName());
        // With that default stored, the intent goes straight to that package, and its URL starts
        // with the prefix checked here.
        assertTrue(google.getDataString().startsWith("http://ditu.google.cn/maps?"));
    }

    @Test
    public void noMapAppIsToldAndNothingStarts() {
        // No map package is installed, so the result is the no_map toast and no activity start.
        send("navigation", navigation());
        waitFor("the toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.no_map), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void numberIsCalledAndAnEmptyOneIsNot() {
        // The numbers are sent as JSON strings, quotes included; the empty one goes first and must
        // start nothing.
        send("phone", JSON.toJSONString(""));
        send("phone", JSON.toJSONString("10086"));
        Intent call = next();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:10086", call.getDataString());
        // The call intent was already removed by next(), so a null here shows the empty number
        // started no activity of its own.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void pageOpensOnThePhoneOnceConfirmed() {
        Dialog dialog = openOnPhone();
        dialog.findViewById(R.id.confirm_ok).performClick();
        assertFalse(dialog.isShowing());
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://www.example.com/news", view.getDataString());

        // A second dialog is opened for the cancel path; openOnPhone resets ShadowDialog so the
        // wait sees only the new dialog.
        dialog = openOnPhone();
        dialog.findViewById(R.id.confirm_cancel).performClick();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    private Dialog openOnPhone() {
        // Clears the last dialog so the wait below cannot be satisfied by a dialog from an earlier
        // call.
        ShadowDialog.reset();
        send("open_on_phone", JSON.toJSONString("https://www.example.com/news"));
        waitFor("the confirm dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** Home to the airport, with no mode: the watch's navigation answer. */
    private static String navigation() {
        JSONObject data = new JSONObject();
        data.put("startAddress", "Home");
        data.put("endAddress", "Airport");
        data.put("startPoint", "39.9,116.4");
        data.put("endPoint", "40.08,116.58");
        return data.toJSONString();
    }

    private Intent navigate() {
        send("navigation", navigation());
        return next();
    }

    private Intent next() {
        // peek waits without removing the intent, then get removes it so the next call sees only
        // later starts.
        waitFor("an activity", () -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    private void send(String action, String data) {
        watch.sendMessage(app.getPackageName(), signature, "/action/onebox/" + action, data.getBytes());
    }

    /**
     * Only the package name is filled in, both on the package and on its application info; that is
     * all these tests need to make an app count as installed.
     */
    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }
}
