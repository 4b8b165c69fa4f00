/*
 * Drives recorder sync from end to end. A paired WatchStandIn sends check messages and sync data
 * items to the app. The tests then read three things: the replies it collects, the activities the
 * app starts, and the .amr files in the recorder folder on external storage. Setup pairs the watch
 * and mounts storage before every test. answer and nextStarted poll through AppHost.waitFor
 * because replies and activity starts arrive asynchronously. The list tests build RecorderActivity
 * and RecorderDeleteActivity with Robolectric and pass the delete result back by hand.
 */
package com.renralia.companion.record;

import static com.renralia.companion.host.AppHost.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.renralia.android.wearable.AppKeyGen;
import com.renralia.android.wearable.DataMap;
import com.renralia.android.wearable.protocol.messages.MessageRequest;
import com.renralia.companion.R;
import com.renralia.companion.host.AppHost;
import com.renralia.standin.WatchStandIn;
import com.renralia.wear.util.ContactListSerializer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The recordings that the watch syncs to the phone (companion.record), from the app's start with the
 * watch stand-in paired and external storage mounted.
 */
@RunWith(RobolectricTestRunner.class)
public class RecorderTest {
    private Application app;
    /**
     * App key signature for this package, sent with the package name on every message and data
     * item the watch delivers.
     */
    private String signature;
    private WatchStandIn watch;
    /**
     * Folder the recordings are read from and written into; tests create it themselves when they
     * need files in it.
     */
    private File dir;

    @Before
    public void pairWatch() throws Exception {
        app = RuntimeEnvironment.getApplication();
        signature = AppKeyGen.getAppKey(app, app.getPackageName()).signature;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        dir = new File(Environment.getExternalStorageDirectory(), "com.renralia.fitwear.recorder");
        watch = AppHost.pairWatch(app);
    }

    @Test
    public void checkAnswersTheRecordingsThatDifferAndAnEmptyCheckOpensTheList() throws Exception {
        // One check entry joins a 15-character recording name, an 8-character duration and the
        // byte size 2048 into a single string.
        byte[] check = ContactListSerializer.serialize(Arrays.asList("20240101_120000" + "00:00:05" + "2048"));
        watch.sendMessage(app.getPackageName(), signature, "/recorder_data_check/check_data", check);
        // No file exists yet, so the reply lists the entry with its size cut off, leaving name
        // plus duration, 23 characters.
        assertArrayEquals(ContactListSerializer.serialize(Arrays.asList("20240101_12000000:00:05")), answer(1).getData());

        dir.mkdirs();
        // A file of that name holding exactly 2048 bytes now matches the entry, so the second
        // reply is empty.
        Files.write(new File(dir, "20240101_120000.amr").toPath(), new byte[2048]);
        watch.sendMessage(app.getPackageName(), signature, "/recorder_data_check/check_data", check);
        assertEquals(0, answer(2).getData().length);

        // An empty payload carries no entries and instead starts RecorderActivity with flag
        // enterRecorder.
        watch.sendMessage(app.getPackageName(), signature, "/recorder_data_check/check_data", new byte[0]);
        Intent started = nextStarted();
        assertEquals(RecorderActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("enterRecorder", started.getStringExtra("flag"));
    }

    @Test
    public void syncWritesEachRecordingInsideTheFolderAndTellsTheWatch() throws Exception {
        ArrayList<DataMap> entries = new ArrayList<>();
        // The second name climbs out of the folder through "..", and the assertions below show
        // nothing is written outside it.
        for (String name : new String[] {"20240101_120000", "../x"}) {
            DataMap entry = new DataMap();
            entry.putString("recorderName", name);
            entry.putString("recorderTime", "00:00:05");
            entries.add(entry);
        }
        DataMap item = new DataMap();
        item.put("key_recorder", entries);
        // Assets are keyed asset_recorder plus the entry's index, so asset 0 belongs to the first
        // name and asset 1 to the second.
        Map<String, byte[]> assets = new HashMap<>();
        assets.put("asset_recorder0", "amr-audio".getBytes());
        assets.put("asset_recorder1", "outside".getBytes());
        watch.sendDataItem(app.getPackageName(), signature, "wear:/recorder_data_sync/sync_recorder", item.toByteArray(), assets);

        Intent started = nextStarted();
        assertEquals("syncRecorder", started.getStringExtra("flag"));
        RecorderActivity activity = Robolectric.buildActivity(RecorderActivity.class, started).setup().get();
        // The file assertions below rely on the files being written before sync_finish is sent.
        waitFor("sync_finish", () -> watch.lastMessage("/recorder_data_check/sync_finish") != null);
        assertEquals("sync_finish", new String(watch.lastMessage("/recorder_data_check/sync_finish").getData()));
        assertEquals("amr-audio", new String(Files.readAllBytes(new File(dir, "20240101_120000.amr").toPath())));
        assertFalse(new File(dir.getParentFile(), "x.amr").exists());
        ListView list = activity.findViewById(R.id.lv_record_list);
        assertEquals(1, list.getAdapter().getCount());
        TextView time = list.getAdapter().getView(0, null, list).findViewById(R.id.tv_recorder_time);
        // The row shows the name's leading date digits as year/month/day, then three spaces, then
        // the synced duration.
        assertEquals("2024/01/01   00:00:05", time.getText().toString());
    }

    @Test
    public void listOpensARecordingAndDeletesTheSelectedOne() throws Exception {
        dir.mkdirs();
        Files.write(new File(dir, "20240101_120000.amr").toPath(), new byte[16]);
        Files.write(new File(dir, "20240102_090000.amr").toPath(), new byte[16]);
        // Only the first recording gets a stored duration; the second has none and shows the
        // unknown string.
        RecordFileUtil.saveTime(app, "20240101_120000", "00:00:05");
        ActivityController<RecorderActivity> controller = Robolectric.buildActivity(RecorderActivity.class,
                new Intent(app, RecorderActivity.class)).setup();
        RecorderActivity activity = controller.get();
        ListView list = activity.findViewById(R.id.lv_record_list);
        assertEquals(2, list.getAdapter().getCount());
        List<String> times = new ArrayList<>();
        // This test does not fix the adapter's order, so both durations are matched with contains
        // rather than by position.
        for (int i = 0; i < 2; i++) {
            times.add(((RecorderBean) list.getAdapter().getItem(i)).recorderTime);
        }
        assertTrue(times.toString(), times.contains("00:00:05") && times.contains(app.getString(R.string.unknown)));

        list.performItemClick(null, 0, 0);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("audio", view.getType());
        String first = ((RecorderBean) list.getAdapter().getItem(0)).recorderName;
        // The expected Uri is built from whichever name sits at row 0, opened for viewing with
        // MIME type "audio".
        assertEquals(Uri.fromFile(new File(dir, first + ".amr")), view.getData());

        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        Intent delete = shadowOf(activity).getNextStartedActivity();
        assertEquals(RecorderDeleteActivity.class.getName(), delete.getComponent().getClassName());
        RecorderDeleteActivity deleteActivity = Robolectric.buildActivity(RecorderDeleteActivity.class, delete).setup().get();
        ListView deleteList = deleteActivity.findViewById(R.id.lv_record_list);
        // Tapping the delete list's last row and confirming the dialog must remove the file of the
        // recording at row 0; idling runs any work the confirm posted before the file is checked.
        deleteList.getAdapter().getView(deleteList.getAdapter().getCount() - 1, null, deleteList).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(dir, first + ".amr").exists());
        assertEquals(102, shadowOf(deleteActivity).getResultCode());

        // Feeding result code 102 and its intent back into RecorderActivity makes its list drop to
        // one row.
        shadowOf(activity).receiveResult(delete, 102, shadowOf(deleteActivity).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void listOpensEmptyWithoutExternalStorage() {
        // Overrides setup's mounted state, so the activity shows tv_no_recorder instead of a list.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        RecorderActivity activity = Robolectric.buildActivity(RecorderActivity.class,
                new Intent(app, RecorderActivity.class)).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_no_recorder).getVisibility());
    }

    /**
     * Returns the count-th check_finish reply, counting from 1, once at least that many have
     * arrived.
     */
    private MessageRequest answer(int count) {
        List<MessageRequest> answers = new ArrayList<>();
        waitFor("check_finish " + count, () -> {
            // The list is rebuilt from the whole message log on every poll, so repeated polls
            // never count a reply twice.
            answers.clear();
            for (MessageRequest message : watch.messages) {
                if (message.getPath().equals("/recorder_data_check/check_finish")) {
                    answers.add(message);
                }
            }
            return answers.size() >= count;
        });
        return answers.get(count - 1);
    }

    /**
     * getNextStartedActivity removes the intent from the queue, so each call returns the next
     * started activity, not the same one again.
     */
    private Intent nextStarted() {
        // A one-element array lets the lambda hand the intent out, since it cannot assign a local.
        Intent[] started = new Intent[1];
        waitFor("a started activity", () -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        return started[0];
    }
}
