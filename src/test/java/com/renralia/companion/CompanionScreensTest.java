/*
 * Opens the companion's secondary screens under Robolectric and drives them through their views:
 * text entry, clicks, menu items and dialogs. Each test checks the intents a screen starts, the
 * settings it stores through NotificationConfig, the HTTP requests MakerSites records, and the
 * data items and messages a paired WatchStandIn receives. open builds an activity through its full
 * lifecycle setup, with the intent aimed at that class. frames moves the main looper's clock
 * forward so posted and delayed work runs. row and titles read RecyclerView rows back as text.
 * Tests that use MakerSites stop it in finally so it never outlives the test.
 */
package com.renralia.companion;

import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;
import static com.renralia.companion.host.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renralia.android.wearable.AppKeyGen;
import com.renralia.android.wearable.DataMap;
import com.renralia.android.wearable.Wearable;
import com.renralia.android.wearable.proto.model.DataItemProto;
import com.renralia.companion.host.AppHost;
import com.renralia.companion.more.FeedBackActivity;
import com.renralia.companion.more.MoreActivity;
import com.renralia.companion.more.NotificationActivity;
import com.renralia.companion.view.ConfirmDialog;
import com.renralia.standin.MakerSites;
import com.renralia.standin.WatchStandIn;
import com.renralia.watch.WatchMessenger;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The companion screens in the build, each opened with the intent its opener sends, from the app's
 * start.
 */
@RunWith(RobolectricTestRunner.class)
public class CompanionScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setClass rewrites the caller's intent in place and returns it, so any extras already put
        // on the intent survive. setup() takes the activity through create, start and resume
        // before get() hands it back.
        return Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type)).setup().get();
    }

    private static boolean frames() {
        // Runs the main looper's tasks that fall due within the next 100 ms of its clock. It
        // always returns true, so it can be chained with && inside a waitFor condition and make
        // time pass on every poll, as the image wait does.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return true;
    }

    @Test
    public void feedbackPostsTextAndEmailAndNeedsTheEmail() throws Exception {
        MakerSites sites = new MakerSites(new File("stubs/maker-sites"));
        try {
            FeedBackActivity screen = open(FeedBackActivity.class, new Intent());
            ((EditText) screen.findViewById(R.id.suggestion)).setText("The strap is loose");
            // The first click has text but no email. It must only toast mail_is_empty; the
            // single-request check further down proves it posted nothing.
            screen.findViewById(R.id.confirm_btn).performClick();
            assertEquals(app.getString(R.string.mail_is_empty), ShadowToast.getTextOfLatestToast());

            ((EditText) screen.findViewById(R.id.email)).setText("me@example.com");
            screen.findViewById(R.id.confirm_btn).performClick();
            // The post reaches the stub site some time after the click, so the test waits for the
            // stub to record it before reading it.
            waitFor("the feedback", () -> !sites.requests("feedback.example", "/softapi/fb/fb.htm").isEmpty());
            JSONObject posted = new JSONObject(sites.requests("feedback.example", "/softapi/fb/fb.htm").get(0).body);
            assertEquals("The strap is loose", posted.getString("content"));
            assertEquals("me@example.com", posted.getString("email"));
            assertEquals(app.getString(R.string.app_name), posted.getString("appName"));
            // Exactly one request in total means the click without an email never reached any
            // site.
            assertEquals(1, sites.requests.size());
            // A successful submission closes the screen.
            assertTrue(screen.isFinishing());
        } finally {
            sites.stop();
        }
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void chineseLegalPageAndInstructionImagesCachedForTheNextOpening() throws Exception {
        MoreActivity more = open(MoreActivity.class, new Intent());
        more.findViewById(R.id.rl_legal).performClick();
        // The intent MoreActivity started is taken from its shadow and used to build the next
        // screen, so each screen opens exactly as its opener asks.
        LegalActivity legal = Robolectric.buildActivity(LegalActivity.class, shadowOf(more).getNextStartedActivity()).setup().get();
        assertEquals("file:///android_asset/legal.htm",
                shadowOf((WebView) legal.findViewById(R.id.legelwebview)).getLastLoadedUrl());

        // The stub sites start only after the legal page, which loads from the app's assets and
        // makes no request.
        MakerSites sites = new MakerSites(new File("stubs/maker-sites"));
        try {
            more.findViewById(R.id.rl_instruc).performClick();
            InstructionsActivity topics = Robolectric.buildActivity(InstructionsActivity.class,
                    shadowOf(more).getNextStartedActivity()).setup().get();
            topics.findViewById(R.id.tv_connect_android).performClick();
            Intent topic = shadowOf(topics).getNextStartedActivity();
            // The first topic must open the image screen at index 0, which is the index the image
            // path requested below refers to.
            assertEquals(0, topic.getIntExtra("instrucIndex", -1));
            // The same topic is opened twice. The second opening must be served from the cache,
            // which the request count staying at 1 after both openings proves.
            for (int opening = 1; opening <= 2; opening++) {
                InstrucImageActivity images = Robolectric.buildActivity(InstrucImageActivity.class, topic).setup().get();
                ListView list = images.findViewById(R.id.instrclistView);
                // The list needs a layout pass before getChildAt(0) returns a row.
                frames();
                ImageView image = (ImageView) list.getChildAt(0).findViewById(R.id.iv_icon_instruc);
                // The image loader hands its answers on after a delay: the clock moves on meanwhile.
                waitFor("the image", () -> frames() && image.getDrawable() instanceof BitmapDrawable
                        && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 40);
                assertEquals(1, sites.requests("help.example", "/instruc/0.png").size());
            }
            // No other request reaches any stub site during either opening.
            assertEquals(1, sites.requests.size());
        } finally {
            sites.stop();
        }
    }

    @Test
    public void otherLocalesHideLegalAndInstructions() {
        // This test runs without a locale qualifier, so both entries must be hidden.
        MoreActivity more = open(MoreActivity.class, new Intent());
        assertEquals(View.GONE, more.findViewById(R.id.rl_legal).getVisibility());
        assertEquals(View.GONE, more.findViewById(R.id.rl_instruc).getVisibility());
    }

    @Test
    public void notificationCentreSwitchesAndBlacklist() {
        // A package labelled "Chat" is installed so that the blacklist screen has a known row to
        // find.
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.chat";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.nonLocalizedLabel = "Chat";
        shadowOf(app.getPackageManager()).installPackage(info);

        NotificationActivity centre = open(NotificationActivity.class, new Intent());
        // A single click turning SMS off shows that the switch starts on. Clicking preview twice
        // shows that each click toggles the stored value.
        centre.findViewById(R.id.switch_mms_view).performClick();
        assertFalse(NotificationConfig.getMessageSms(app));
        centre.findViewById(R.id.switch_view).performClick();
        assertFalse(NotificationConfig.getMessagePreview(app));
        centre.findViewById(R.id.switch_view).performClick();
        assertTrue(NotificationConfig.getMessagePreview(app));

        centre.findViewById(R.id.rl_set_blacklist).performClick();
        NotifyBlacklistActivity blacklist = Robolectric.buildActivity(NotifyBlacklistActivity.class,
                shadowOf(centre).getNextStartedActivity()).setup().get();
        RecyclerView list = blacklist.findViewById(R.id.list);
        // The adapter is only set once the installed apps have been loaded, so the test waits for
        // it before touching the list.
        waitFor("the apps", () -> list.getAdapter() != null);
        frames();
        // The row is found by its label rather than its position, since the package manager may
        // list other apps around it.
        View chat = row(list, "Chat");
        chat.findViewById(R.id.action).performClick();
        assertTrue(NotificationConfig.getBlacklist(app).contains("com.example.chat"));
        frames();
        // The row is looked up again after the list has redrawn, instead of reusing the view found
        // before the first click.
        row(list, "Chat").findViewById(R.id.action).performClick();
        assertFalse(NotificationConfig.getBlacklist(app).contains("com.example.chat"));
    }

    @Test
    public void removingAnAppKeepsTheBlacklistedAppsWhoseNamesContainIt() {
        // rewriteBlacklist replaces the whole list with a single entry. Removal must match an
        // entry whole, so "com.example.chat.plus", which only contains the removed name, must
        // survive.
        NotificationConfig.rewriteBlacklist(app, "com.example.chat.plus");
        NotificationConfig.addToBlacklist(app, "com.example.chat");
        NotificationConfig.removeFromBlacklist(app, "com.example.chat");
        assertEquals("[com.example.chat.plus]", NotificationConfig.getBlacklist(app).toString());
    }

    /**
     * Only attached children are scanned, so the row must already be laid out. If no row matches,
     * the AssertionError names the missing app.
     */
    private static View row(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView label = list.getChildAt(i).findViewById(R.id.name);
            if (name.equals(label.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(name + " not listed");
    }

    /**
     * Each card goes to its own data item at "wear:/quick_card/" plus its id, titled "Card " plus
     * the id. State and order are sent as given; in this test state 0 is shown and state 1 is
     * hidden.
     */
    private static void putCard(WatchStandIn watch, String signature, String id, String type, int state, int order) {
        DataMap card = new DataMap();
        card.putString("id", id);
        card.putString("type", type);
        card.putString("title", "Card " + id);
        card.putInt("state", state);
        card.putInt("order", order);
        watch.sendDataItem(RuntimeEnvironment.getApplication().getPackageName(), signature, "wear:/quick_card/" + id,
                card.toByteArray(), null);
    }

    /**
     * Collects the visible rows' titles top to bottom, section headers included, since headers
     * share the title view.
     */
    private static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    @Test
    public void quickCardsFromTheWatchShownRemovedAndCounted() throws Exception {
        // Before any watch has paired, the screen must show its empty view.
        CardManageActivity offline = open(CardManageActivity.class, new Intent());
        assertEquals(View.VISIBLE, offline.findViewById(R.id.empty).getVisibility());

        String signature = AppKeyGen.getAppKey(app, app.getPackageName()).signature;
        WatchStandIn watch = AppHost.pairWatch(app);
        waitFor("the connection", () -> WatchMessenger.getInstance().isConnected());
        open(CardManageActivity.class, new Intent());
        // Opening the screen while connected makes it ask the watch to sync its cards.
        waitFor("the sync request", () -> watch.lastMessage("/companion/sync_glance_info") != null);

        // Weather and steps are shown with orders 1 and 0, and news is hidden. The expected list
        // sorts shown cards by order, so steps comes before weather. The two section headers plus
        // three cards give the five items waited for below.
        putCard(watch, signature, "weather", "_Onebox", 0, 1);
        putCard(watch, signature, "steps", "plain", 0, 0);
        putCard(watch, signature, "news", "plain", 1, 0);
        // The screen is reopened only once the app's own data layer holds all three cards, so its
        // first load sees them.
        waitFor("the cards", () -> Wearable.DataApi.getDataItems(WatchApiClient.getClient()).await().getCount() == 3);
        CardManageActivity cards = open(CardManageActivity.class, new Intent());
        RecyclerView list = cards.findViewById(R.id.recycler_view);
        waitFor("the list", () -> list.getAdapter().getItemCount() == 5);
        frames();
        assertEquals("[" + app.getString(R.string.card_shown) + ", Card steps, Card weather, "
                + app.getString(R.string.card_hiddel) + ", Card news]", titles(list).toString());

        // Row 2 is the weather card, the one with type "_Onebox". Its setting button opens the
        // count dialog, and the count chosen there must reach the watch as the text "5".
        list.getChildAt(2).findViewById(R.id.setting).performClick();
        ConfirmDialog count = (ConfirmDialog) ShadowDialog.getLatestDialog();
        ((android.widget.NumberPicker) count.findViewById(R.id.confirm_number)).setValue(5);
        count.findViewById(R.id.confirm_ok).performClick();
        waitFor("the count", () -> watch.lastMessage("/companion/send_onebox_show_count") != null);
        assertEquals("5", new String(watch.lastMessage("/companion/send_onebox_show_count").getData()));

        // The drag manager hands the drop of steps' handle below weather to the cards' adapter.
        WrapperAdapterUtils.findWrappedAdapter(list.getAdapter(), DraggableItemAdapter.class).onMoveItem(1, 2);
        // The move swaps the two orders, steps going from 0 to 1 and weather from 1 to 0. Both
        // items must be rewritten to the watch before their orders are read.
        waitFor("both cards saved", () -> watch.lastDataItem("wear:/quick_card/steps") != null
                && watch.lastDataItem("wear:/quick_card/weather") != null);
        assertEquals(1, DataMap.fromByteArray(watch.lastDataItem("wear:/quick_card/steps").getData()).getInt("order"));
        assertEquals(0, DataMap.fromByteArray(watch.lastDataItem("wear:/quick_card/weather").getData()).getInt("order"));
        frames();
        assertEquals("[" + app.getString(R.string.card_shown) + ", Card weather, Card steps, "
                + app.getString(R.string.card_hiddel) + ", Card news]", titles(list).toString());

        // Position 2 now holds steps. Confirming its action hides it: state becomes 1 and its
        // order stays 1, and the list moves it to the end of the hidden section, after news.
        list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.action).performClick();
        ((ConfirmDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.confirm_ok).performClick();
        waitFor("the hidden card", () -> DataMap.fromByteArray(watch.lastDataItem("wear:/quick_card/steps").getData()).getInt("state") == 1);
        DataItemProto hidden = watch.lastDataItem("wear:/quick_card/steps");
        assertEquals(1, DataMap.fromByteArray(hidden.getData()).getInt("state"));
        assertEquals(1, DataMap.fromByteArray(hidden.getData()).getInt("order"));
        frames();
        assertEquals("[" + app.getString(R.string.card_shown) + ", Card weather, "
                + app.getString(R.string.card_hiddel) + ", Card news, Card steps]", titles(list).toString());
    }

    @Test
    public void browserLoadsItsUrlAndSharesTheHelpPage() {
        // "can_goback" and "key_show_share" are passed along with the url. The share menu item is
        // clicked on the assumption that "key_show_share" makes it available.
        BrowserActivity browser = open(BrowserActivity.class, new Intent()
                .putExtra("url", "http://maker.example/").putExtra("can_goback", true).putExtra("key_show_share", true));
        assertEquals("http://maker.example/", shadowOf((WebView) browser.findViewById(R.id.webview)).getLastLoadedUrl());
        shadowOf(browser).clickMenuItem(R.id.share);
        Intent chooser = shadowOf(browser).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real ACTION_SEND intent in EXTRA_INTENT. That inner intent must
        // carry some text, though its content is not checked.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertNotNull(send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
