package com.renralia.companion.music;

import static com.renralia.companion.host.AppHost.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renralia.android.wearable.AppKeyGen;
import com.renralia.android.wearable.DataMap;
import com.renralia.android.wearable.proto.model.AssetProto;
import com.renralia.android.wearable.proto.model.DataItemProto;
import com.renralia.companion.R;
import com.renralia.companion.host.AppHost;
import com.renralia.companion.host.ReadOnlyProvider;
import com.renralia.companion.music.ui.adapter.MusicPagerAdapter;
import com.renralia.standin.WatchStandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The music screens from the app's start, with the watch stand-in paired and the device's media
 * store serving the phone's songs.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicTest {
    /**
     * The watch's answer to a list query: one song titled Song A with size 10000, the same title
     * and size as the phone's row, plus used and available storage in bytes. 104857600 / 1048576 =
     * 100 and 314572800 / 1048576 = 300, which is why the storage text expects 100 and 300 and the
     * bar expects 25, the 100 used out of a total of 400.
     */
    private static final String WATCH_LIST = "{\"music.list.info\":[{\"title\":\"Song A\",\"size\":10000,"
            + "\"duration\":180000}],\"music.used.storge\":104857600,\"music.avaliable.storge\":314572800}";

    private Application app;
    private String signature;
    /**
     * Song A's file on disk; its bytes are compared with the uploaded asset and with the item's
     * MD5.
     */
    private File songFile;
    private WatchStandIn watch;

    /** The device's media store: its music rows, as the system's media provider serves them. */
    public static class MediaStoreHost extends ReadOnlyProvider {
        /**
         * Each row holds its values in the column order of the fixed list in query(). The list is
         * static, so it outlives every provider instance and every test, which is why startApp
         * clears it.
         */
        static final List<Object[]> rows = new ArrayList<>();

        /**
         * Serves every row whatever the selection, arguments or sort order. Each row is projected
         * onto the requested columns by looking up each column name's index in the fixed list, so
         * every requested column must be one of those eight names.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            String[] all = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ALBUM,
                    MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DURATION,
                    MediaStore.Audio.Media.SIZE, MediaStore.Audio.Media.ALBUM_ID};
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Object[] row : rows) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    // For a projection of {TITLE, _ID} the lookups give indexes 1 and 0, so the
                    // row {7, "Song A", ...} becomes {"Song A", 7}.
                    values[i] = row[java.util.Arrays.asList(all).indexOf(projection[i])];
                }
                cursor.addRow(values);
            }
            return cursor;
        }

    }

    @Before
    public void startApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        signature = AppKeyGen.getAppKey(app, app.getPackageName()).signature;
        // 10000 bytes, the same size the media row and the watch's list report.
        songFile = song("song_a.mp3", 10000);
        MediaStoreHost.rows.clear();
        // Column order follows the list in query(): id 7, title, album, artist, file path,
        // duration 180000 ms, size 10000, album id 3.
        MediaStoreHost.rows.add(new Object[] {7L, "Song A", "Album", "Band", songFile.getPath(), 180000, 10000L, 3L});
        Robolectric.setupContentProvider(MediaStoreHost.class, "media");
    }

    private File song(String name, int size) throws IOException {
        File file = new File(app.getFilesDir(), name);
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            // Content is fixed by each byte's position and the name's length, so the same bytes
            // are written on every run. The cast keeps the low eight bits: i = 9 with the
            // ten-character name song_a.mp3 gives 289, stored as 33.
            data[i] = (byte) (i * 31 + name.length());
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file;
    }

    private void addSongB() throws IOException {
        // Song B gets id 8, a 2000-byte file and 90000 ms. Call it before the screen opens, or
        // before a media store change notification, so the app's next load sees two rows.
        MediaStoreHost.rows.add(new Object[] {8L, "Song B", "Album", "Band", song("song_b.mp3", 2000).getPath(), 90000, 2000L, 3L});
    }

    /** Opens the screen, pairs the watch and shows the phone page once its songs are listed. */
    private MyMusicAppActivity openPhonePage(int songs) {
        // Opens the screen before pairing, unlike the tests that pair first.
        MyMusicAppActivity activity = openMusic().get();
        watch = AppHost.pairWatch(app);
        // The tab title ends in a slash and the song count, e.g. "/2" once Song B is added.
        waitFor("the phone's songs", () -> text(activity, R.id.local_music_title_tab_id).endsWith("/" + songs));
        showPhonePage(activity);
        return activity;
    }

    private ActivityController<MyMusicAppActivity> openMusic() {
        // setup() takes the activity through create, start and resume, so the screen is showing
        // when this returns.
        return Robolectric.buildActivity(MyMusicAppActivity.class, new Intent(app, MyMusicAppActivity.class)).setup();
    }

    private void answer(WatchStandIn watch, String path, String json) {
        watch.sendMessage(app.getPackageName(), signature, path, json.getBytes());
    }

    private static String text(MyMusicAppActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static ListFragment page(MyMusicAppActivity activity, int page) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
        // Takes the fragment for a position straight from the pager's adapter: 0 is the watch's
        // list and 1 the phone's, as the tests use them.
        return (ListFragment) ((MusicPagerAdapter) pager.getAdapter()).getItem(page);
    }

    /** A row of the page, as its adapter binds it. */
    private static View row(MyMusicAppActivity activity, int page, int position) {
        ListView list = page(activity, page).getListView();
        // Binds a fresh view with nothing to recycle, so each call reflects the adapter's current
        // data rather than what the screen last drew.
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Page 1 is the phone's list; idling the main looper lets the page change and the list binding
     * finish.
     */
    private static void showPhonePage(MyMusicAppActivity activity) {
        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static DataMap lastMediaData(WatchStandIn watch) {
        DataItemProto item = watch.lastDataItem("wear:/mediasync/media_data");
        // Null until the app has put an item at that path; otherwise the data map of the newest
        // one.
        return item == null ? null : DataMap.fromByteArray(item.getData());
    }

    private static int shownResource(View row, int id) {
        // The resource id the row's ImageView drawable was created from, which the tests compare
        // with R.drawable ids.
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static void advance(long millis) {
        // Runs every main-looper task due within the span and moves the clock with it; this is how
        // the tests reach the send queue's delays and timeouts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void openAsksTheWatchAndShowsBothLists() {
        WatchStandIn watch = AppHost.pairWatch(app);
        MyMusicAppActivity activity = openMusic().get();
        String phoneTab = app.getString(R.string.phone_music_tab);
        String watchTab = app.getString(R.string.watch_sync_music_tab);
        waitFor("the watch's list query", () -> watch.lastMessage("/mediasync/media_info_query") != null);
        waitFor("the phone's songs", () -> text(activity, R.id.local_music_title_tab_id).equals(phoneTab + "/1"));

        answer(watch, "/mediasync/media_info_query_rsp", WATCH_LIST);
        waitFor("the watch's songs", () -> text(activity, R.id.watch_sync_music_title_tab_id).equals(watchTab + "/1"));
        assertEquals(app.getString(R.string.store_percent_show, 100L, 300L), text(activity, R.id.storeInfoId));
        assertEquals(25, ((ProgressBar) activity.findViewById(R.id.progressBar)).getProgress());

        showPhonePage(activity);
        // Row 0 on the phone page is Song A. The watch's list holds a song with the same title and
        // size, and the phone row then shows the synced icon.
        assertEquals(R.drawable.ic_sync_ok, shownResource(row(activity, 1, 0), R.id.baseSyncIcon));
    }

    @Test
    public void tappedSongGoesToTheWatchWithItsFileAndDigest() throws Exception {
        MyMusicAppActivity activity = openPhonePage(1);
        row(activity, 1, 0).findViewById(R.id.baseSyncIcon).performClick();
        // The 100 ms let the send queue start the tapped song.
        advance(100);
        waitFor("the song's data item", () -> lastMediaData(watch) != null);

        DataMap item = lastMediaData(watch);
        // These fields come from the media row set in startApp: the file name of its path, the
        // artist, the size and the row id 7.
        assertEquals("song_a.mp3", item.getString("media.filename"));
        assertEquals("Band", item.getString("media.artist"));
        assertEquals(10000L, item.getLong("media.size"));
        assertEquals(7L, item.getLong("media.id"));
        byte[] content = Files.readAllBytes(songFile.toPath());
        // The lowercase hex of the file's MD5, two digits per byte, which the data item must carry
        // as media.md5.
        StringBuilder md5 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(content)) {
            md5.append(String.format("%02x", b));
        }
        assertEquals(md5.toString(), item.getString("media.md5"));
        AssetProto asset = watch.lastDataItem("wear:/mediasync/media_data").assets[0];
        assertEquals("media.asset", asset.getDataItemKey());
        String digest = asset.getDigest();
        waitFor("the song's file", () -> watch.assets.containsKey(digest));
        assertArrayEquals(content, watch.assets.get(digest));

        // The watch reports success for id 7 and then sends a fresh list. The 1500 ms give the
        // screen time to act on both before the icon is checked.
        answer(watch, "/mediasync/media_resp", "{\"media.id\":7,\"syncsta\":true}");
        answer(watch, "/mediasync/media_info_query_rsp", WATCH_LIST);
        advance(1500);
        waitFor("the song shown as sent", () -> shownResource(row(activity, 1, 0), R.id.baseSyncIcon) == R.drawable.ic_sync_ok);
    }

    /** Taps the song's sync icon on the phone page and lets the queue start it. */
    private static void send(MyMusicAppActivity activity, int position) {
        row(activity, 1, position).findViewById(R.id.baseSyncIcon).performClick();
        advance(100);
    }

    private static long lastMediaId(WatchStandIn watch) {
        DataMap item = lastMediaData(watch);
        // -1 while no media item has been sent, otherwise the id in the newest one.
        return item == null ? -1 : item.getLong("media.id");
    }

    @Test
    public void failedSendIsKeptAcrossScreens() {
        // Kept as a controller so the screen can later be torn down and the stored task read back.
        ActivityController<MyMusicAppActivity> screen = openMusic();
        WatchStandIn watch = AppHost.pairWatch(app);
        waitFor("the phone's songs", () -> text(screen.get(), R.id.local_music_title_tab_id).endsWith("/1"));
        showPhonePage(screen.get());
        send(screen.get(), 0);
        waitFor("the song's data item", () -> lastMediaId(watch) == 7);
        // syncsta false reports the send of song 7 as failed.
        answer(watch, "/mediasync/media_resp", "{\"media.id\":7,\"syncsta\":false}");
        waitFor("the song shown as failed", () -> shownResource(row(screen.get(), 1, 0), R.id.baseSyncIcon) == R.drawable.ic_sync_fail);

        // Once the screen is destroyed, the sync_tasks table in sync_task_info_db must still hold
        // exactly one row: id 7 with synced 1002.
        screen.pause().stop().destroy();
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("sync_task_info_db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY); Cursor tasks = db.rawQuery("SELECT id, synced FROM sync_tasks", null)) {
            assertEquals(1, tasks.getCount());
            tasks.moveToFirst();
            assertEquals(7, tasks.getLong(0));
            assertEquals(1002, tasks.getInt(1));
        }

        // No watch message is sent before this new screen opens, so its fail icon comes from state
        // kept across screens.
        MyMusicAppActivity again = openMusic().get();
        waitFor("the phone's songs", () -> text(again, R.id.local_music_title_tab_id).endsWith("/1"));
        showPhonePage(again);
        assertEquals(R.drawable.ic_sync_fail, shownResource(row(again, 1, 0), R.id.baseSyncIcon));
    }

    @Test
    public void unansweredSendFailsAfterFiveMinutesAndTheNextSongGoes() throws IOException {
        addSongB();
        MyMusicAppActivity activity = openPhonePage(2);
        // Song A is sent and never answered, while Song B waits in the queue with the progress
        // icon.
        send(activity, 0);
        waitFor("the first song's data item", () -> lastMediaId(watch) == 7);
        send(activity, 1);
        assertEquals(R.drawable.ic_sync_progress, shownResource(row(activity, 1, 1), R.id.baseSyncIcon));

        // About 200 ms have passed since Song A started. 299000 more keeps it just under 300000
        // ms, five minutes, so it is still in progress.
        advance(299000);
        assertEquals(R.drawable.ic_sync_progress, shownResource(row(activity, 1, 0), R.id.baseSyncIcon));
        // 2000 more ms take it past five minutes: Song A turns to failed, and the queue moves on
        // to Song B, id 8.
        advance(2000);
        waitFor("the second song's data item", () -> lastMediaId(watch) == 8);
        assertEquals(R.drawable.ic_sync_fail, shownResource(row(activity, 1, 0), R.id.baseSyncIcon));
    }

    @Test
    public void songWhoseFileIsGoneIsSentWithoutIt() {
        MyMusicAppActivity activity = openPhonePage(1);
        // The media row still points at the deleted path, so the item goes out with no asset at
        // all.
        assertTrue(songFile.delete());
        send(activity, 0);
        waitFor("the song's data item", () -> lastMediaId(watch) == 7);
        assertEquals(0, watch.lastDataItem("wear:/mediasync/media_data").assets.length);
    }

    @Test
    public void songTappedAgainBeforeItsUploadIsNotSentAndTheNextGoes() throws IOException {
        addSongB();
        MyMusicAppActivity activity = openPhonePage(2);
        // Both icons come from views bound before any tap.
        View songA = row(activity, 1, 0).findViewById(R.id.baseSyncIcon);
        View songB = row(activity, 1, 1).findViewById(R.id.baseSyncIcon);
        // Song A is tapped and started. Then Song B is queued and Song A is tapped a second time,
        // within the same main-looper pass.
        songA.performClick();
        advance(100);
        songB.performClick();
        songA.performClick();
        advance(100);
        waitFor("the next song's data item", () -> lastMediaId(watch) == 8);
        assertTrue(watch.dataItems.stream().filter(item -> item.getPath().equals("wear:/mediasync/media_data"))
                .noneMatch(item -> DataMap.fromByteArray(item.getData()).getLong("media.id") == 7));
    }

    @Test
    public void tickedSongIsDeletedOnTheWatch() throws Exception {
        WatchStandIn watch = AppHost.pairWatch(app);
        MyMusicAppActivity activity = openMusic().get();
        waitFor("the watch's list query", () -> watch.lastMessage("/mediasync/media_info_query") != null);
        answer(watch, "/mediasync/media_info_query_rsp", WATCH_LIST);
        waitFor("the watch's songs", () -> text(activity, R.id.watch_sync_music_title_tab_id).endsWith("/1"));

        // The settings button starts the delete screen. Robolectric records the start instead of
        // launching it, so the test builds that screen from the recorded intent.
        activity.findViewById(R.id.setting).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(WatchMusicDelActivity.class.getName(), opened.getComponent().getClassName());
        WatchMusicDelActivity delete = Robolectric.buildActivity(WatchMusicDelActivity.class, opened).setup().get();
        ListView list = (ListView) delete.findViewById(R.id.delMusicList);
        // Ticking row 0 selects the watch's one song, and the title shows the count as the string
        // "1".
        list.getAdapter().getView(0, null, list).findViewById(R.id.selicon).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.have_select_music, "1"), ((TextView) delete.findViewById(R.id.title)).getText().toString());

        delete.findViewById(R.id.del).performClick();
        // Confirms the delete in the dialog that the del button opens.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the delete request", () -> watch.lastMessage("/mediasync/media_mul_del_req") != null);
        // The request body is a JSON array of the selected songs; its first entry carries the file
        // name, title, id 7 and sel true.
        JSONObject request = new JSONArray(new String(watch.lastMessage("/mediasync/media_mul_del_req").getData())).getJSONObject(0);
        assertEquals("song_a.mp3", request.getString("filename"));
        assertEquals("Song A", request.getString("title"));
        assertEquals(7, request.getLong("id"));
        assertTrue(request.getBoolean("sel"));

        answer(watch, "/mediasync/media_mul_del_rsp", "{\"delresult\":0}");
        // The pattern spans from the first [ to the last ], which in WATCH_LIST is the song array
        // alone. The watch therefore reports no songs while keeping the storage figures.
        answer(watch, "/mediasync/media_info_query_rsp", WATCH_LIST.replaceFirst("\\[.*\\]", "[]"));
        TextView empty = (TextView) delete.findViewById(R.id.empty_view);
        waitFor("the empty list", () -> {
            // Each poll moves the clock 100 ms, so delayed main-looper work can run between
            // checks.
            advance(100);
            return empty.getVisibility() == View.VISIBLE;
        });
        assertEquals(app.getString(R.string.watch_sync_music_list_empty), empty.getText().toString());
    }

    @Test
    public void mediaStoreChangeReloadsAndTheEmptyWatchPageLeadsToThePhone() throws IOException {
        MyMusicAppActivity activity = openMusic().get();
        waitFor("the phone's songs", () -> text(activity, R.id.local_music_title_tab_id).endsWith("/1"));
        addSongB();
        // The change notification on the external audio URI makes the screen query the media store
        // again, which now returns two rows.
        app.getContentResolver().notifyChange(Uri.parse("content://media/external/audio/media"), null);
        waitFor("the new song", () -> text(activity, R.id.local_music_title_tab_id).endsWith("/2"));

        // No watch answer is ever sent, so page 0, the watch's list, shows its empty view.
        TextView picture = (TextView) page(activity, 0).getView().findViewById(android.R.id.empty);
        long now = SystemClock.uptimeMillis();
        // An ACTION_UP at the view's horizontal middle, 1 pixel from the top, is all it takes for
        // the empty view to switch the pager to page 1, the phone's list.
        picture.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, picture.getWidth() / 2f, 1, 0));
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.viewpager)).getCurrentItem());
    }
}
