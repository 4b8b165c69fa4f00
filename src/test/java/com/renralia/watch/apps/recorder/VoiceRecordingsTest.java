/*
 * Exercises RecorderActivity against a paired watch. openWithMemo pairs the watch and waits for
 * WatchMessenger to connect. It then has the watch send a data item for memo.amr with the audio as
 * its "file" asset, and opens the screen after the phone acknowledges. The tests check the offline
 * view, the row's text and buttons, the resume point after a pause, rename checks with the item
 * sent back to the watch, sharing and deletion. Before each test, mountStorage mounts one
 * temporary external directory and empties FileUtils.recordingsPath. ShadowMediaPlayer reports
 * 65000 ms for every source.
 */
package com.renralia.watch.apps.recorder;

import static com.renralia.companion.host.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.renralia.android.wearable.AppKeyGen;
import com.renralia.android.wearable.DataMap;
import com.renralia.android.wearable.proto.model.DataItemProto;
import com.renralia.companion.R;
import com.renralia.companion.host.AppHost;
import com.renralia.standin.WatchStandIn;
import com.renralia.watch.WatchMessenger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Collections;

/**
 * The watch's voice recordings screen (watch.apps.recorder), which nothing in the app opens: it is
 * started by its class intent, from the app's start with the watch stand-in paired.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceRecordingsTest {
    /** One external storage for the sandbox, as FileUtils keeps its folder for the process. */
    private static Path external;
    /**
     * Set in mountStorage; openWithMemo and the assertions both use it.
     */
    private Application app;
    /**
     * Assigned by openWithMemo; the rename and delete tests read its last data items.
     */
    private WatchStandIn watch;
    /**
     * The path the phone is expected to save the watch's recording to.
     */
    private File memo;

    @Before
    public void mountStorage() throws IOException {
        // The directory is created once per process and then reused, because the static field
        // keeps it across tests.
        if (external == null) {
            external = Files.createTempDirectory("external");
        }
        ShadowEnvironment.setExternalStorageDirectory(external);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // listFiles returns null when the folder does not exist yet, so the loop then runs over an
        // empty array.
        File[] left = new File(FileUtils.recordingsPath).listFiles();
        for (File file : left == null ? new File[0] : left) {
            file.delete();
        }
        memo = new File(external.toFile(), "voice_recorder/memo.amr");
        // A 65000 ms duration is 65 s, which the row shows as "01:05".
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 0));
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void listsTheWatchRecordingsAndPlaysOne() throws Exception {
        // Opened before any watch is paired, the screen shows the disconnect view and lists no
        // recordings.
        RecorderActivity offline = Robolectric.buildActivity(RecorderActivity.class, new Intent(app, RecorderActivity.class)).setup().get();
        assertEquals(View.VISIBLE, offline.findViewById(R.id.disconnect_view).getVisibility());
        assertEquals(0, rows(offline).getWrappedAdapter().getCount());

        RecorderActivity activity = openWithMemo();
        View row = row(activity);
        assertEquals("memo.amr", ((TextView) row.findViewById(R.id.tv_main_list_title)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.audio_duartion)).getText().toString().endsWith("01:05"));
        // The file holds exactly the bytes of the "file" asset, so the phone wrote the asset to
        // memo.amr.
        assertEquals("memo-audio", new String(Files.readAllBytes(memo.toPath())));

        // Tapping the row starts playback, which swaps the play button for pause.
        row.performClick();
        assertEquals(View.VISIBLE, row.findViewById(R.id.btn_record_pause).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.btn_record_play).getVisibility());
    }

    @Test
    public void playOnThePausedRowResumesWhereItPaused() throws Exception {
        RecorderActivity activity = openWithMemo();
        View row = row(activity);
        row.performClick();
        // Advances the main looper's clock by 10 s of playback before pausing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        row.findViewById(R.id.btn_record_pause).performClick();
        row.findViewById(R.id.btn_record_play).performClick();
        // After resuming and another 500 ms, 10.5 s are shown as "00:10"; a restart from zero
        // would show "00:00".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("00:10", ((TextView) row.findViewById(R.id.starttime)).getText().toString());
    }

    @Test
    public void renameChecksTheNameAndTellsTheWatch() throws Exception {
        RecorderActivity activity = openWithMemo();
        // A long press opens the actions that the rename, send and delete tests click.
        row(activity).performLongClick();
        activity.findViewById(R.id.record_rename).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.content);
        View save = dialog.findViewById(R.id.save);
        // "a:b" is refused for its character. "memo" is refused because memo.amr exists, so the
        // check adds the .amr extension before comparing. Save stays disabled in both cases.
        name.setText("a:b");
        assertEquals(app.getString(R.string.error_filename_illegal_char), name.getError().toString());
        assertFalse(save.isEnabled());
        name.setText("memo");
        assertEquals(app.getString(R.string.rename_exist), name.getError().toString());
        assertFalse(save.isEnabled());
        name.setText("talk");
        save.performClick();

        assertTrue(new File(memo.getParentFile(), "talk.amr").exists());
        // The rename goes to the watch under the old item path, with the new title and a "rename"
        // map of old and new names.
        waitFor("the renamed item", () -> watch.lastDataItem("wear:/voice_recorder/memo.amr") != null);
        DataMap sent = DataMap.fromByteArray(watch.lastDataItem("wear:/voice_recorder/memo.amr").getData());
        assertEquals("talk.amr", sent.getString("title"));
        assertEquals("memo.amr", sent.getDataMap("rename").getString("rename_old"));
        assertEquals("talk.amr", sent.getDataMap("rename").getString("rename_new"));
    }

    @Test
    public void sendSharesTheFileAndDeleteRemovesItAtTheWatch() throws Exception {
        RecorderActivity activity = openWithMemo();
        row(activity).performLongClick();
        activity.findViewById(R.id.record_send).performClick();
        // Sending starts an ACTION_SEND intent carrying the file's Uri as an amr stream.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(Uri.fromFile(memo), sent.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("audio/amr", sent.getType());

        activity.findViewById(R.id.record_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.delete).performClick();
        assertFalse(memo.exists());
        // Deleting is reported on the same item path. The wait ends once that item is present and
        // isReady returns true.
        waitFor("the tombstone", () -> {
            DataItemProto item = watch.lastDataItem("wear:/voice_recorder/memo.amr");
            return item != null && item.isReady();
        });
        waitFor("the list without it", () -> rows(activity).getWrappedAdapter().getCount() == 0);
        // The file stays absent after the list refreshes.
        assertFalse(memo.exists());
    }

    /** Pairs the watch, which sends its recording memo.amr, and opens the screen on it. */
    private RecorderActivity openWithMemo() throws Exception {
        String signature = AppKeyGen.getAppKey(app, app.getPackageName()).signature;
        watch = AppHost.pairWatch(app);
        // Sending before the connection is up could lose the item, so the test waits for it first.
        waitFor("the watch connected", () -> WatchMessenger.getInstance().isConnected());
        DataMap item = new DataMap();
        item.putString("title", "memo.amr");
        item.putInt("duration", 65);
        item.putLong("create_time", 1704110400000L);
        watch.sendDataItem(app.getPackageName(), signature, "wear:/voice_recorder/memo.amr", item.toByteArray(),
                Collections.singletonMap("file", "memo-audio".getBytes()));
        // An acknowledgement from the phone means it has taken the data item and its asset.
        waitFor("the phone took the recording", () -> !watch.acks.isEmpty());
        RecorderActivity activity = Robolectric.buildActivity(RecorderActivity.class, new Intent(app, RecorderActivity.class)).setup().get();
        // The list fills and the file appears separately, so the test waits for both.
        waitFor("the list", () -> rows(activity).getWrappedAdapter().getCount() == 1 && memo.exists());
        return activity;
    }

    private static HeaderViewListAdapter rows(RecorderActivity activity) {
        // The list has a header, so its adapter is a HeaderViewListAdapter. getWrappedAdapter
        // counts only the recordings.
        return (HeaderViewListAdapter) ((ListView) activity.findViewById(R.id.audio_list)).getAdapter();
    }

    /** The first recording's row as the list shows it (below the list's header). */
    private static View row(RecorderActivity activity) {
        ListView list = activity.findViewById(R.id.audio_list);
        // A ListView creates no child views until it is measured and laid out; the exact 480 by
        // 800 size gives it room for the rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // Child 0 is the header, so child 1 is the first recording.
        return list.getChildAt(1);
    }
}
