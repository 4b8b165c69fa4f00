package com.renralia.companion.watchface;

import static com.renralia.companion.host.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renralia.android.wearable.AppKeyGen;
import com.renralia.android.wearable.DataMap;
import com.renralia.android.wearable.Wearable;
import com.renralia.companion.R;
import com.renralia.companion.WatchApiClient;
import com.renralia.companion.WatchfaceStore;
import com.renralia.companion.host.AppHost;
import com.renralia.standin.WatchStandIn;
import com.renralia.watch.WatchMessenger;
import com.renralia.watch.apps.watchface.DiyWatchActivity;
import com.renralia.watch.common.ByteEncoder;
import com.renralia.wear.watchface.WatchFaceConfigLauncher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;

/**
 * The watch-face screen (companion.watchface) and the photo face (watch.apps.watchface), from the
 * app's start with the watch stand-in paired and external storage mounted.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatchFaceTest {
    /**
     * A flattened component prefix; adding a class name such as "Ocean" gives the full component
     * string the watch reports for that face.
     */
    private static final String FACES = "com.renralia.watchface/com.renralia.watchface.services.";
    private Application app;
    private String signature;
    private WatchStandIn watch;

    @Before
    public void pairWatch() throws Exception {
        app = RuntimeEnvironment.getApplication();
        signature = AppKeyGen.getAppKey(app, app.getPackageName()).signature;
        // The DIY flow writes photo files under external storage, and its free-space check uses
        // StatFs on the external storage directory, so storage is mounted for every test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        watch = AppHost.pairWatch(app);
        // Pairing finishes asynchronously, and each test starts only after the messenger reports a
        // connection.
        waitFor("the connection", () -> WatchMessenger.getInstance().isConnected());
    }

    private static byte[] image(int size, Bitmap.CompressFormat format) {
        // The result is a solid blue square encoded as PNG or JPEG at quality 90 (PNG ignores the
        // quality), so decoding it gives size by size pixels.
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(format, 90, out);
        return out.toByteArray();
    }

    private void putFace(String component, String name, boolean hasConfig, byte[] preview) {
        DataMap map = new DataMap();
        map.putString("component", component);
        map.putString("name", name);
        map.putBoolean("has_config", hasConfig);
        // Each face gets its own item path; for example, the name "My photo" gives
        // "wear:/watch_face/My_photo". A "preview" asset is attached only when preview bytes are
        // given.
        watch.sendDataItem(app.getPackageName(), signature, "wear:/watch_face/" + name.replace(' ', '_'), map.toByteArray(),
                preview == null ? null : Collections.singletonMap("preview", preview));
    }

    private void setCurrent(String key) {
        // The body is the JSON {"message": key}, built by string concatenation, so the key is
        // inserted as it stands.
        watch.sendMessage(app.getPackageName(), signature, "/watchface/send_current_watch",
                ("{\"message\":\"" + key + "\"}").getBytes());
    }

    /** The three faces of the list, Ocean current, and the screen opened as MainActivity opens it. */
    private NewWatchFaceActivity openWithFaces() {
        // Only Ocean gets a preview, a 40-pixel PNG; the third face's component lies outside the
        // FACES prefix.
        putFace(FACES + "Ocean", "Ocean", false, image(40, Bitmap.CompressFormat.PNG));
        putFace(FACES + "MyPhotoAnalog", "My photo", false, null);
        putFace("com.other.faces/.Plain", "Plain", false, null);
        // The test waits for all three items before it sets the current face and opens the screen,
        // so the grid never starts from a partial list.
        waitFor("the faces on the phone", () -> Wearable.DataApi.getDataItems(WatchApiClient.getClient()).await().getCount() == 3);
        setCurrent(FACES + "Ocean");
        waitFor("the current face", () -> (FACES + "Ocean").equals(WatchfaceStore.get(app).getCurrentWatchface()));
        // Two rows are expected from three faces: the face outside FACES is not listed.
        return open(2);
    }

    private NewWatchFaceActivity open(int rows) {
        // An explicit intent aimed at the class, built the same way the main screen builds it.
        NewWatchFaceActivity activity = Robolectric.buildActivity(NewWatchFaceActivity.class,
                new Intent().setClass(app, NewWatchFaceActivity.class)).setup().get();
        RecyclerView grid = activity.findViewById(R.id.watchface_recycler_view);
        // The adapter fills in asynchronously, so the test waits until the row count matches
        // before any layout.
        waitFor("the grid", () -> grid.getAdapter().getItemCount() == rows);
        drawFrames();
        return activity;
    }

    /** Lets the window draw its next frames, which lay the grid out. */
    private static void drawFrames() {
        // 100 ms of virtual main-looper time covers the next frames, in which the RecyclerView
        // binds and places its rows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static View row(NewWatchFaceActivity activity, int position) {
        RecyclerView grid = activity.findViewById(R.id.watchface_recycler_view);
        drawFrames();
        // findViewHolderForAdapterPosition returns null for a row that is not laid out yet, so
        // frames are drawn first; a null here would fail the test with an exception.
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void listShowsTheCompatibleFacesWithPreviewsAndTheCurrentOneSelected() {
        NewWatchFaceActivity activity = openWithFaces();
        // My photo is at row 0 and Ocean at row 1, even though Ocean was sent first.
        View myPhoto = row(activity, 0);
        View ocean = row(activity, 1);
        assertEquals("My photo", ((TextView) myPhoto.findViewById(R.id.WatchfacesName)).getText().toString());
        assertEquals("Ocean", ((TextView) ocean.findViewById(R.id.WatchfacesName)).getText().toString());
        assertTrue(ocean.isSelected());
        assertFalse(myPhoto.isSelected());
        // The preview bitmap arrives later, so each poll fetches the row again in case the holder
        // was rebound, and accepts only a BitmapDrawable 40 pixels wide.
        waitFor("Ocean's preview", () -> {
            Drawable preview = ((ImageView) row(activity, 1).findViewById(R.id.WatchfacesImage)).getDrawable();
            return preview instanceof BitmapDrawable && ((BitmapDrawable) preview).getBitmap().getWidth() == 40;
        });
        assertEquals(40, ((BitmapDrawable) ((ImageView) row(activity, 1).findViewById(R.id.WatchfacesImage))
                .getDrawable()).getBitmap().getHeight());
        // Neither listed face has has_config set, yet the DIY icon shows only on the My photo row.
        assertEquals(View.VISIBLE, row(activity, 0).findViewById(R.id.iv_diy_watchface).getVisibility());
        assertEquals(View.GONE, row(activity, 1).findViewById(R.id.iv_diy_watchface).getVisibility());
    }

    @Test
    public void noFacesLeaveTheGridEmptyAndAskTheWatchForThem() {
        open(0);
        // With no faces stored, the grid stays empty and the screen asks the watch to resend its
        // face info.
        waitFor("the sync request", () -> watch.lastMessage("/companion/sync_watchface_info") != null);
    }

    @Test
    public void tappingAFaceSwitchesTheWatchToItAndTheCurrentOneSendsNothing() {
        NewWatchFaceActivity activity = openWithFaces();
        row(activity, 0).findViewById(R.id.WatchfacesImage).performClick();
        waitFor("the change", () -> watch.lastMessage("/companion/report/watchface_selected") != null);
        // One tap sends two messages: the JSON change request on "/watchface/change_current_watch"
        // and a report whose body is the bare component string.
        assertEquals("{\"message\":\"" + FACES + "MyPhotoAnalog\"}",
                new String(watch.lastMessage("/watchface/change_current_watch").getData()));
        assertEquals(FACES + "MyPhotoAnalog", new String(watch.lastMessage("/companion/report/watchface_selected").getData()));
        assertTrue(row(activity, 0).isSelected());
        assertFalse(row(activity, 1).isSelected());

        // Tapping the face that is already current must send nothing: after a second of looper
        // time the number of recorded messages is unchanged.
        int sent = watch.messages.size();
        row(activity, 0).findViewById(R.id.WatchfacesImage).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(sent, watch.messages.size());
    }

    @Test
    public void aChangeOnTheWatchMovesTheSelection() {
        NewWatchFaceActivity activity = openWithFaces();
        // A current-face change that comes from the watch must move the selection in the open grid
        // without reopening it.
        setCurrent(FACES + "MyPhotoAnalog");
        waitFor("the new selection", () -> row(activity, 0).isSelected());
        assertFalse(row(activity, 1).isSelected());
    }

    @Test
    public void leavingReportsTheCurrentFace() {
        NewWatchFaceActivity activity = openWithFaces();
        // Back is sent as a down and up pair, like a real key press.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        waitFor("the report", () -> watch.lastMessage("/companion/report/watchface_current") != null);
        // On exit the current face is reported as a bare component string, and the activity
        // finishes.
        assertEquals(FACES + "Ocean", new String(watch.lastMessage("/companion/report/watchface_current").getData()));
        assertTrue(activity.isFinishing());
    }

    /** The photo face's DIY screen as the DIY icon starts it, with the given free space. */
    private DiyWatchActivity openDiy(NewWatchFaceActivity activity, long freeMegabytes) {
        // Megabytes are converted to 4096-byte blocks: 100 MB is 104857600 / 4096 = 25600 blocks,
        // and 10 MB is 2560. The same count is registered as total, free and available.
        int blocks = (int) (freeMegabytes * 1024 * 1024 / 4096);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), blocks, blocks, blocks);
        row(activity, 0).findViewById(R.id.iv_diy_watchface).performClick();
        // The DIY icon must start DiyWatchActivity for a result, with request code 100 and the
        // face component in "package_name".
        ShadowActivity.IntentForResult diy = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(DiyWatchActivity.class.getName(), diy.intent.getComponent().getClassName());
        assertEquals(100, diy.requestCode);
        assertEquals(FACES + "MyPhotoAnalog", diy.intent.getStringExtra("package_name"));
        // Robolectric does not run started activities, so the test builds the DIY screen itself
        // from the captured intent.
        DiyWatchActivity screen = Robolectric.buildActivity(DiyWatchActivity.class, diy.intent).setup().get();
        screen.findViewById(R.id.iv_select_pic).performClick();
        // Picking a picture opens a dialog, and its take-photo button starts the camera request
        // read by the caller.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_takephoto_watchface).performClick();
        return screen;
    }

    @Test
    public void photoFaceTakesACroppedPhotoAndSendsItToTheWatch() throws Exception {
        NewWatchFaceActivity activity = openWithFaces();
        DiyWatchActivity screen = openDiy(activity, 100);
        ShadowActivity.IntentForResult camera = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The test does what a camera app would: it writes a 640-pixel JPEG to the file named by
        // EXTRA_OUTPUT, creating its folders first.
        File photo = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        photo.getParentFile().mkdirs();
        Files.write(photo.toPath(), image(640, Bitmap.CompressFormat.JPEG));
        // The camera result carries no data intent, so the screen must find the photo through the
        // output file it chose.
        shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_OK, null);

        ShadowActivity.IntentForResult crop = shadowOf(screen).getNextStartedActivityForResult();
        // The crop request must take as input the file the camera wrote.
        assertEquals(Uri.fromFile(photo), crop.intent.getData());
        // The cropped output is a 320-pixel JPEG written to the crop intent's "output" file, so
        // the size of the image sent to the watch shows which file was used.
        Files.write(new File(((Uri) crop.intent.getParcelableExtra("output")).getPath()).toPath(),
                image(320, Bitmap.CompressFormat.JPEG));
        // A crop result with null data must leave the screen open; only the second result, with a
        // non-null intent, completes the flow.
        shadowOf(screen).receiveResult(crop.intent, Activity.RESULT_OK, null);
        assertFalse(screen.isFinishing());
        shadowOf(screen).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());

        waitFor("the switch", () -> watch.lastMessage("/watchface/change_current_watch") != null);
        // The photo payload is decoded with ByteEncoder and then BitmapFactory; 320 by 320 means
        // the cropped file was sent, not the 640-pixel photo.
        Bitmap sent = BitmapFactory.decodeByteArray(ByteEncoder.decode(watch.lastMessage("/watchface/my_photo").getData()), 0,
                ByteEncoder.decode(watch.lastMessage("/watchface/my_photo").getData()).length);
        assertEquals(320, sent.getWidth());
        assertEquals(320, sent.getHeight());
        // The photo message must be recorded before the switch to the photo face.
        assertTrue(watch.messages.indexOf(watch.lastMessage("/watchface/my_photo"))
                < watch.messages.indexOf(watch.lastMessage("/watchface/change_current_watch")));
        assertEquals("{\"message\":\"" + FACES + "MyPhotoAnalog\"}",
                new String(watch.lastMessage("/watchface/change_current_watch").getData()));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The result returns the camera photo's path, not the crop output's path.
        assertEquals(photo.getPath(), shadowOf(screen).getResultIntent().getStringExtra("path"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void photoFaceNeedsMoreThanTenMegabytesFree() {
        DiyWatchActivity screen = openDiy(openWithFaces(), 10);
        // With 10 MB free, no camera request is started and a toast is shown instead, while the
        // 100 MB test goes ahead.
        assertEquals(null, shadowOf(screen).getNextStartedActivityForResult());
        assertEquals("SD卡没有足够空间", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void configurableFaceOpensItsConfigurationWithItsComponentAndThePeer() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.other.config";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.metaData = new Bundle();
        // The installed package carries this metadata key set to 1 in its application metaData.
        info.applicationInfo.metaData.putInt("com.renralia.fitwear.watchface_diy", 1);
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        packages.installPackage(info);
        ComponentName config = new ComponentName(info.packageName, "com.other.config.Settings");
        packages.addActivityIfNotPresent(config);
        // The settings activity is reachable only through WatchFaceConfigLauncher.ACTION_CONFIG,
        // so the launch below must resolve by that action.
        packages.addIntentFilterForActivity(config, new IntentFilter(WatchFaceConfigLauncher.ACTION_CONFIG));
        // This face has has_config set, and its component lies outside FACES, yet the grid lists
        // it as its one row.
        putFace("com.other.config/.Clock", "Clock", true, null);
        waitFor("the face on the phone", () -> Wearable.DataApi.getDataItems(WatchApiClient.getClient()).await().getCount() == 1);

        NewWatchFaceActivity activity = open(1);
        View diy = row(activity, 0).findViewById(R.id.iv_diy_watchface);
        assertEquals(View.VISIBLE, diy.getVisibility());
        diy.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        // The started intent must target the installed settings activity and carry the face
        // component and the peer id as extras.
        assertEquals(config, started.getComponent());
        assertEquals(ComponentName.unflattenFromString("com.other.config/.Clock"),
                started.getParcelableExtra(WatchFaceConfigLauncher.EXTRA_WATCH_FACE_COMPONENT));
        assertEquals("mockNode", started.getStringExtra(WatchFaceConfigLauncher.EXTRA_PEER_ID));
    }
}
