/*
 * Tests two features through real activities and services. push starts NotificationService with a
 * JSON message and waits for the notification with id 100001. The push tests then check its text,
 * the screen its content intent opens, and a large icon served by a local HTTP server. The quick
 * SMS tests drive QuickSMSActivity and EditQuickSMSActivity by clicks. Each add or row tap starts
 * the editor, which is built from the recorded intent and saved, and the list is re-read after a
 * pause and resume. Sync sends the serialized list to a paired watch on /companion/quicksms, or
 * shows a dialog when the connected flag is not set.
 */
package com.renralia.companion.message;

import static com.renralia.companion.host.AppHost.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.renralia.companion.MessageActivity;
import com.renralia.companion.R;
import com.renralia.companion.host.AppHost;
import com.renralia.companion.notification.NotificationService;
import com.renralia.standin.WatchStandIn;
import com.renralia.watch.common.ByteEncoder;
import com.renralia.wear.util.ContactListSerializer;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;

/**
 * Push messages shown as notifications, and the quick SMS templates sent to the watch, from the
 * app's start.
 */
@RunWith(RobolectricTestRunner.class)
public class QuickMessageTest {
    /**
     * JUnit creates a new instance for each test, so this reads the application Robolectric set up
     * for that test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private Notification push(JSONObject message) {
        // The whole message travels as its JSON text in the "notificationObj" extra.
        app.startService(new Intent(app, NotificationService.class).putExtra("notificationObj", message.toString()));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up only by the fixed id 100001, so every push test expects
        // that id.
        waitFor("the notification", () -> shadowOf(manager).getNotification(100001) != null);
        return shadowOf(manager).getNotification(100001);
    }

    @Test
    public void pushMessageOpensTheMessageScreen() throws Exception {
        Notification notification = push(new JSONObject().put("title", "Hello").put("content", "A new watch face").put("msgId", "7"));
        assertEquals("Hello", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("A new watch face", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // send() fires the PendingIntent; Robolectric records the activity it starts, and
        // getNextStartedActivity returns it.
        notification.contentIntent.send();
        Intent open = shadowOf(app).getNextStartedActivity();
        // The screen is built from the recorded intent, so it receives the extras the notification
        // carried.
        MessageActivity screen = Robolectric.buildActivity(MessageActivity.class, open).setup().get();
        assertEquals("Hello", ((TextView) screen.findViewById(R.id.push_message_title)).getText().toString());
        assertEquals("A new watch face", ((TextView) screen.findViewById(R.id.push_message_content)).getText().toString());
    }

    @Test
    public void pushMessageFetchesItsIconFirst() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An 8x8 ARGB bitmap compressed to PNG gives real image bytes for the server to return.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // Port 0 lets the system choose a free port; the icon URL below reads it back from
        // getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/icon.png", exchange -> {
            // The exact PNG size is sent as the response length before the body is written.
            exchange.sendResponseHeaders(200, png.size());
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(png.toByteArray());
            }
        });
        server.start();
        try {
            Notification notification = push(new JSONObject().put("title", "Hello").put("content", "Icon").put("msgId", "8")
                    .put("showIcon", true).put("iconUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/icon.png"));
            // The large icon is present only if the image came from the local server.
            assertNotNull(notification.extras.getParcelable(Notification.EXTRA_LARGE_ICON));
        } finally {
            // The finally block stops the server with no delay, even when the assertion fails.
            server.stop(0);
        }
    }

    private ActivityController<QuickSMSActivity> openQuickSms() {
        // MainActivity's quick SMS item, until MainActivity is in the build.
        return Robolectric.buildActivity(QuickSMSActivity.class, new Intent(app, QuickSMSActivity.class)).setup();
    }

    private void edit(Intent intent, String text) {
        // The editor is built from the intent the list screen started, so it gets that intent's
        // extras.
        EditQuickSMSActivity editor = Robolectric.buildActivity(EditQuickSMSActivity.class, intent).setup().get();
        ((EditText) editor.findViewById(R.id.mesg_edit)).setText(text);
        editor.findViewById(R.id.mesg_save).performClick();
        // Saving must finish the editor; otherwise the test fails here.
        assertTrue(editor.isFinishing());
    }

    private String[] shown(QuickSMSActivity screen) {
        ListView list = screen.findViewById(R.id.mesg_listview);
        String[] rows = new String[list.getAdapter().getCount()];
        for (int i = 0; i < rows.length; i++) {
            // Adapter items are cast to String, so the list must be backed by strings.
            rows[i] = (String) list.getAdapter().getItem(i);
        }
        return rows;
    }

    @Test
    public void templatesAreAddedEditedAndSyncedNewestFirst() {
        WatchStandIn watch = AppHost.pairWatch(app);
        ActivityController<QuickSMSActivity> controller = openQuickSms();
        QuickSMSActivity screen = controller.get();
        for (String text : new String[] {"On my way", "Call you later"}) {
            // Each add click starts the editor, which edit then fills and saves.
            screen.findViewById(R.id.mesg_add).performClick();
            edit(shadowOf(screen).getNextStartedActivity(), text);
        }
        // The list is read only after a pause and resume, when the screen is expected to show the
        // saved templates.
        controller.pause().resume();
        // Newest first: "Call you later" was added second and appears at index 0.
        assertEquals("[Call you later, On my way]", Arrays.toString(shown(screen)));
        ListView list = screen.findViewById(R.id.mesg_listview);
        // Position 1 holds "On my way". After the edit it reads "In a meeting" at the same
        // position.
        shadowOf(list).performItemClick(1);
        edit(shadowOf(screen).getNextStartedActivity(), "In a meeting");
        controller.pause().resume();
        assertEquals("[Call you later, In a meeting]", Arrays.toString(shown(screen)));

        // commit writes the connected flag synchronously, so the flag is set before the sync
        // click.
        app.getSharedPreferences("isConnected", Context.MODE_PRIVATE).edit().putBoolean("isBuleToothConnected", true).commit();
        screen.findViewById(R.id.mesg_sync).performClick();
        waitFor("the templates on the watch", () -> watch.lastMessage("/companion/quicksms") != null);
        // The expected payload is the displayed order, serialized by ContactListSerializer and
        // encoded by ByteEncoder, compared byte for byte.
        assertArrayEquals(ByteEncoder.encode(ContactListSerializer.serialize(Arrays.asList("Call you later", "In a meeting"))),
                watch.lastMessage("/companion/quicksms").getData());
    }

    @Test
    public void syncNeedsTheWatchAndAddingStopsAtTen() {
        WatchStandIn watch = AppHost.pairWatch(app);
        QuickSMSActivity screen = openQuickSms().get();
        // No connected flag is set in this test, so sync must show an alert dialog.
        screen.findViewById(R.id.mesg_sync).performClick();
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        // A stored count of 10 makes the add click start no editor and show the mesg_over_tips
        // toast.
        app.getSharedPreferences("quickSMS", Context.MODE_PRIVATE).edit().putInt("num", 10).commit();
        screen.findViewById(R.id.mesg_add).performClick();
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertEquals(app.getString(R.string.mesg_over_tips), ShadowToast.getTextOfLatestToast());
        // The condition holds at once; the call comes before the final check that no templates
        // reached the watch.
        waitFor("the link", () -> true);
        assertNull(watch.lastMessage("/companion/quicksms"));
    }
}
