package com.renralia.companion.speech;

import static com.renralia.companion.host.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.ContactsContract;

import com.alibaba.fastjson.JSONObject;
import com.iflytek.cloud.Semantics;
import com.renralia.android.wearable.AppKeyGen;
import com.renralia.android.wearable.protocol.messages.MessageRequest;
import com.renralia.companion.R;
import com.renralia.companion.contacts.ContactManager;
import com.renralia.companion.host.AppHost;
import com.renralia.companion.host.ContactsHost;
import com.renralia.standin.AnswerServer;
import com.renralia.standin.ToneSpeech;
import com.renralia.standin.WatchStandIn;
import com.renralia.standin.WeatherServer;
import com.renralia.watch.common.ByteEncoder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

/**
 * Speech answers from the app's start on a device without speech's host app: the watch speaks to
 * the iFlytek stand-in, and the answer servers' stand-ins answer from the records each test puts in.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeechAnswerTest {
    private static final String WITH_RESULT = "{\"startMode\":\"start_mode_with_result\"}";

    private Application app;
    private WatchStandIn watch;
    private String signature;
    private AnswerServer answers;
    private WeatherServer weather;

    /** The servers run, 张三 is a contact and the watch is paired. */
    @Before
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        answers = new AnswerServer();
        weather = new WeatherServer();
        ContactsHost.serve().addContact(1, "张三", "13800000000", false);
        app.getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
        waitFor("the contacts", () -> !ContactManager.getInstance().searchContacts("张三").isEmpty());
        watch = AppHost.pairWatch(app);
        signature = AppKeyGen.getAppKey(app, app.getPackageName()).signature;
    }

    @After
    public void stopServers() {
        answers.stop();
        weather.stop();
        Semantics.forget();
    }

    private void send(String path, String data) {
        watch.sendMessage(app.getPackageName(), signature, path, data.getBytes(StandardCharsets.UTF_8));
    }

    private List<MessageRequest> sent(String path) {
        return watch.messages.stream().filter(m -> m.getPath().equals(path)).collect(Collectors.toList());
    }

    /** Says the sentence in the mode, as the watch does, until the phone tells what it heard. */
    private void say(String mode, String sentence) {
        int heard = sent("/speech/on_speech_end").size();
        send("/speech/start_record", mode);
        short[] pcm = ToneSpeech.say(sentence);
        for (int at = 0; at < pcm.length; at += 320) {
            byte[] frame = new byte[640];
            for (int i = 0; i < 320; i++) {
                frame[2 * i] = (byte) pcm[at + i];
                frame[2 * i + 1] = (byte) (pcm[at + i] >> 8);
            }
            watch.sendMessage(app.getPackageName(), signature, "/speech/audio", frame);
        }
        send("/speech/stop_record", "");
        waitFor(sentence, () -> sent("/speech/on_speech_end").size() > heard);
    }

    /** Says the sentence with a result and gives the answer that follows. */
    private JSONObject ask(String sentence) {
        int before = sent("/speech/on_result").size();
        say(WITH_RESULT, sentence);
        return answer("/speech/on_result", before);
    }

    /** The answer at that index of those sent on the path, once it is sent. */
    private JSONObject answer(String path, int index) {
        waitFor("the answer on " + path, () -> sent(path).size() > index);
        byte[] data = sent(path).get(index).getData();
        return data == null || data.length == 0 ? null
                : JSONObject.parseObject(new String(ByteEncoder.decode(data), StandardCharsets.UTF_8));
    }

    private static JSONObject item(JSONObject answer) {
        return answer.getJSONObject("content").getJSONArray("data").getJSONObject(0);
    }

    private static JSONObject detail(JSONObject answer) {
        return item(answer).getJSONObject("params").getJSONArray("details").getJSONObject(0);
    }

    private static JSONObject record(String name) {
        JSONObject record = new JSONObject();
        record.put("name", name);
        return record;
    }

    /** The device's last fix, in the city the geocoder names for it. */
    private void fix(double lat, double lng, String city) {
        Address address = new Address(Locale.CHINA);
        address.setLocality(city);
        shadowOf(new Geocoder(app)).setFromLocation(Collections.singletonList(address));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setTime(System.currentTimeMillis());
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    private static String day(int offset, String pattern) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, offset);
        return new SimpleDateFormat(pattern).format(calendar.getTime());
    }

    @Test
    public void textOnlyModeTellsTheSentenceWithoutAnAnswer() {
        say("{\"startMode\":\"start_mode_only_voice_result\"}", "今天有什么新闻");
        assertEquals("今天有什么新闻", new String(watch.lastMessage("/speech/on_speech_end").getData(), StandardCharsets.UTF_8));
        assertTrue(watch.lastMessage("/speech/on_stop_record") != null);
        assertNull(watch.lastMessage("/speech/on_result"));
    }

    @Test
    public void newsComesFromTheAnswerServer() {
        answers.add("public.news", record("头条一"));
        answers.add("public.news", record("头条二"));
        JSONObject news = ask("今天有什么新闻");
        assertEquals("news_one", item(news).getString("type"));
        assertEquals("今天有什么新闻", news.getJSONObject("content").getString("query"));
        assertEquals(2, item(news).getJSONObject("params").getJSONArray("details").size());
        assertEquals("public.news", answers.last().get("taskCode"));
    }

    @Test
    public void nearbyNeedsTheFix() {
        assertEquals("need_location", ask("附近的酒店").getString("status"));
        fix(31.2, 121.5, "上海");
        answers.add("public.nearby", record("和平饭店"), "category", "酒店");
        assertEquals("和平饭店", detail(ask("附近的酒店")).getString("name"));
        assertEquals("31.2", answers.last().get("lat"));
        assertEquals("121.5", answers.last().get("lng"));
    }
}
