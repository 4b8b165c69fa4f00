package com.renralia.companion.speech;

import static com.renralia.companion.host.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import com.renralia.companion.info.CompanionLocation;
import com.renralia.speech.SpeechManager;
import com.renralia.standin.AnswerServer;
import com.renralia.standin.QaServer;
import com.renralia.standin.SpeechServer;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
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
    /**
     * Start-mode payload that asks the phone for an answer after recognition; ask and several
     * tests start their sessions with it.
     */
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
        // Tells observers that the contacts changed, so the contact manager reloads; the wait on
        // the next line blocks until 张三 is searchable.
        app.getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
        waitFor("the contacts", () -> !ContactManager.getInstance().searchContacts("张三").isEmpty());
        watch = AppHost.pairWatch(app);
        signature = AppKeyGen.getAppKey(app, app.getPackageName()).signature;
    }

    @After
    public void stopServers() {
        answers.stop();
        weather.stop();
        // Clears what Semantics.know registered in a test, so later tests do not understand
        // sentences from that data.
        Semantics.forget();
    }

    /**
     * Sends the text as UTF-8 bytes under the app's package and signature, the way a watch message
     * arrives.
     */
    private void send(String path, String data) {
        watch.sendMessage(app.getPackageName(), signature, path, data.getBytes(StandardCharsets.UTF_8));
    }

    private List<MessageRequest> sent(String path) {
        // Every message the watch has received on the path, in order of arrival; callers use the
        // size as a baseline before asking.
        return watch.messages.stream().filter(m -> m.getPath().equals(path)).collect(Collectors.toList());
    }

    /** Says the sentence in the mode, as the watch does, until the phone tells what it heard. */
    private void say(String mode, String sentence) {
        // The count is taken before recording starts, so the wait at the end passes only on a new
        // on_speech_end and not on one left from an earlier session.
        int heard = sent("/speech/on_speech_end").size();
        send("/speech/start_record", mode);
        short[] pcm = ToneSpeech.say(sentence);
        // Each message carries 320 16-bit samples as 640 little-endian bytes; a sample of -2
        // becomes the bytes 0xFE, 0xFF. The inner loop always reads 320 samples, so it relies on
        // the sample count being a multiple of 320.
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
        // The current count is the index the next result will take, so answer waits for the reply
        // to this sentence and not for an older one.
        int before = sent("/speech/on_result").size();
        say(WITH_RESULT, sentence);
        return answer("/speech/on_result", before);
    }

    /** The answer at that index of those sent on the path, once it is sent. */
    private JSONObject answer(String path, int index) {
        // Polls until an entry exists at the index. Empty or missing data gives null, which is
        // what the stopped answer server produces at the end of
        // fetchedAnswersAskWithTheirArguments; anything else is ByteEncoder-decoded and then
        // parsed as UTF-8 JSON.
        waitFor("the answer on " + path, () -> sent(path).size() > index);
        byte[] data = sent(path).get(index).getData();
        return data == null || data.length == 0 ? null
                : JSONObject.parseObject(new String(ByteEncoder.decode(data), StandardCharsets.UTF_8));
    }

    /**
     * First entry of content.data; detail digs one level further into that entry's params.details.
     */
    private static JSONObject item(JSONObject answer) {
        return answer.getJSONObject("content").getJSONArray("data").getJSONObject(0);
    }

    private static JSONObject detail(JSONObject answer) {
        return item(answer).getJSONObject("params").getJSONArray("details").getJSONObject(0);
    }

    /**
     * A record holding only a name, which the tests look for again in the answer's details.
     */
    private static JSONObject record(String name) {
        JSONObject record = new JSONObject();
        record.put("name", name);
        return record;
    }

    /** The device's last fix, in the city the geocoder names for it. */
    private void fix(double lat, double lng, String city) throws Exception {
        Address address = new Address(Locale.CHINA);
        address.setLocality(city);
        Geocoder geocoder = new Geocoder(app);
        shadowOf(geocoder).setFromLocation(Collections.singletonList(address));
        Field field = CompanionLocation.class.getDeclaredField("geocoder");
        field.setAccessible(true);
        field.set(CompanionLocation.getInstance(), geocoder);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setTime(System.currentTimeMillis());
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    /**
     * Today shifted by the offset in days and formatted in the default locale; day(1,
     * "yyyy-MM-dd") is tomorrow's date, and day(0, "M") is the month without a leading zero.
     */
    private static String day(int offset, String pattern) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, offset);
        return new SimpleDateFormat(pattern).format(calendar.getTime());
    }

    @Test
    public void textOnlyModeTellsTheSentenceWithoutAnAnswer() {
        // In voice-only mode the phone sends the heard text on on_speech_end and stops recording,
        // but it sends no result.
        say("{\"startMode\":\"start_mode_only_voice_result\"}", "今天有什么新闻");
        assertEquals("今天有什么新闻", new String(watch.lastMessage("/speech/on_speech_end").getData(), StandardCharsets.UTF_8));
        waitFor("the stop of the recording", () -> watch.lastMessage("/speech/on_stop_record") != null);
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
    public void localAnswersOpenTheAppAndTellWhoItIs() {
        // No records are added, so these answers come from the phone alone: opening the calendar
        // gives a control answer naming 日历.
        JSONObject calendar = ask("打开日历");
        assertEquals("control_one", item(calendar).getString("type"));
        assertEquals("日历", item(calendar).getJSONObject("params").getString("object"));
        assertEquals(1, item(calendar).getJSONObject("params").getIntValue("action"));
        assertTrue(item(ask("你是谁")).getJSONObject("params").getString("content").startsWith("你好！我是"));
    }

    @Test
    public void lotteryAlmanacConstellationAndDateAnswer() {
        // The trailing strings are name and value pairs of the request arguments, and the record
        // comes back only for a request that carries them.
        answers.add("public.lottery", record("双色球第1期"), "name", "双色球");
        assertEquals("双色球第1期", detail(ask("双色球开奖结果")).getString("name"));

        JSONObject almanac = new JSONObject();
        almanac.put("yinli", "冬月初一");
        almanac.put("yi", "出行");
        // Both the record's date and the argument are tomorrow, so the answer passes only if 明天 is
        // turned into tomorrow's date.
        almanac.put("yangli", day(1, "yyyy-MM-dd"));
        answers.add("public.laohuangli", almanac, "date", day(1, "yyyy-MM-dd"));
        JSONObject tomorrow = ask("明天黄历");
        assertEquals("almanac_one", item(tomorrow).getString("type"));
        assertEquals("出行", detail(tomorrow).getString("yi"));

        JSONObject sign = record("白羊座");
        // Each field's value is its own name, so the check on QFriend shows which source field the
        // answer maps there, namely qfriend.
        for (String field : new String[] {"datetime", "color", "qfriend", "summary", "health", "love", "money", "number", "work"}) {
            sign.put(field, field);
        }
        answers.add("public.constellation", sign, "name", "白羊座", "lattype", "today");
        JSONObject constellation = ask("白羊座今天运势");
        assertEquals("Constellation_one", item(constellation).getString("type"));
        assertEquals("qfriend", detail(constellation).getString("QFriend"));

        // The date comes from the device clock; month and day are compared without leading zeros.
        JSONObject date = item(ask("今天几号")).getJSONObject("params");
        assertEquals(day(0, "M"), date.getString("month"));
        assertEquals(day(0, "d"), date.getString("day"));
        assertTrue(date.getString("week").startsWith("星期"));
    }

    @Test
    public void weatherForTheCitySaidOrTheFixesCity() throws Exception {
        // Two areas with coordinates and conditions. The first question names its city; the second
        // names none and must use the city the geocoder gives for the fix.
        weather.addArea("101020100", "上海", "黄浦", 31.2, 121.5, "晴", 20, 10);
        weather.addArea("101010100", "北京", "东城", 39.9, 116.4, "雪", 0, -8);
        JSONObject shanghai = ask("上海天气");
        assertEquals("weather_one", item(shanghai).getString("type"));
        JSONObject today = item(shanghai).getJSONObject("params").getJSONArray("pageData").getJSONObject(0);
        assertEquals("上海", today.getString("location"));
        assertEquals("晴", today.getString("weather"));

        fix(39.9, 116.4, "北京");
        JSONObject here = item(ask("今天天气")).getJSONObject("params").getJSONArray("pageData").getJSONObject(0);
        assertEquals("北京", here.getString("location"));
        assertEquals("雪", here.getString("weather"));
    }

    @Test
    public void callsAnswerWithTheContactOrOnceThatNoneIsFound() {
        assertEquals("13800000000", detail(ask("打电话给张三")).getString("number"));
        // 李四 is not a contact: the answer has status empty, and exactly one result is sent for the
        // question.
        int before = sent("/speech/on_result").size();
        JSONObject none = ask("打电话给李四");
        assertEquals("empty", none.getString("status"));
        assertEquals(before + 1, sent("/speech/on_result").size());
    }

    @Test
    public void messagesNeedABody() {
        JSONObject sms = ask("发短信给张三说晚上吃饭");
        assertEquals("public.sms", sms.getJSONObject("content").getString("task"));
        assertEquals("13800000000", detail(sms).getString("phoneNumber"));
        // Without a message body the phone sends the msgbody_can_not_empty text on on_error
        // instead of an SMS answer.
        say(WITH_RESULT, "发短信给张三");
        waitFor("the error", () -> watch.lastMessage("/speech/on_error") != null);
        assertEquals(app.getString(R.string.msgbody_can_not_empty),
                new String(watch.lastMessage("/speech/on_error").getData(), StandardCharsets.UTF_8));
    }

    @Test
    public void schedulesAndAppsAnswerHere() throws Exception {
        // The alarm's time is a text of tomorrow's date followed by 07:00:00.
        JSONObject alarm = item(ask("明天7点的闹钟"));
        assertEquals("alarm_one", alarm.getString("type"));
        assertEquals(day(1, "yyyy-MM-dd") + " 07:00:00", alarm.getJSONObject("params").getString("time"));

        JSONObject reminder = item(ask("明天9点提醒我开会"));
        assertEquals("reminder_one", reminder.getString("type"));
        assertEquals("开会", reminder.getJSONObject("params").getString("content"));
        // The expected instant is 09:00 tomorrow as read on a UTC+8 clock, using raw offsets only.
        // With a UTC default zone the offset is 0, so the expected value is local 09:00 minus 8
        // hours, which is 01:00 UTC. With a UTC+8 zone the two 8-hour terms cancel.
        long nine = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(day(1, "yyyy-MM-dd") + " 09:00:00").getTime();
        assertEquals(nine + java.util.TimeZone.getDefault().getRawOffset() - 8 * 3600 * 1000,
                reminder.getJSONObject("params").getLongValue("time"));

        assertEquals("countdown_one", item(ask("打开计时器")).getString("type"));
        // This local app hides the field of the same name for the rest of the method.
        JSONObject app = item(ask("打开微信"));
        assertEquals("control_one", app.getString("type"));
        assertEquals("微信", app.getJSONObject("params").getString("object"));
    }

    /** Answers fetched through the one shared path: each asks its task with its arguments. */
    @Test
    public void fetchedAnswersAskWithTheirArguments() {
        // Each row is the sentence, the task suffix, then argument pairs. train appears twice,
        // keyed by different arguments.
        String[][] table = {
            {"600000的股票", "stock", "code", "600000"},
            {"中央一台今天播什么", "tv", "name", "中央一台", "date", day(0, "yyyy-MM-dd")},
            {"功夫熊猫电影", "movie", "name", "功夫熊猫"},
            {"讲个笑话", "joke"},
            {"宫保鸡丁怎么做", "cookbook", "name", "宫保鸡丁"},
            {"上海到北京的火车", "train", "from", "上海", "to", "北京"},
            {"G101次列车", "train", "code", "G101"},
            {"苹果用英语怎么说", "translation", "content", "苹果"},
            {"三亚的短租", "shortrent", "city", "三亚"},
            {"买玫瑰花", "flower", "name", "玫瑰"},
            {"送女朋友什么礼物", "gift", "name", "女朋友"},
        };
        for (String[] row : table) {
            // The record is named after the sentence and filed under public.<task> with the row's
            // arguments, so the name check below shows that the request carried them; a failure
            // message names the row's sentence.
            answers.add("public." + row[1], record(row[0]),
                    java.util.Arrays.copyOfRange(row, 2, row.length));
            JSONObject answer = ask(row[0]);
            assertEquals(row[0], row[1] + "_one", item(answer).getString("type"));
            assertEquals(row[0], detail(answer).getString("name"));
        }
        // With the answer server stopped, a fetched question returns empty data, which answer
        // turns into null.
        answers.stop();
        assertNull(ask("讲个笑话"));
    }

    /** Answers made from what the understanding itself gives. */
    @Test
    public void understoodDataIsAnsweredLocally() throws Exception {
        // Registers the understanding's own data for a service and sentence, so these answers need
        // no answer server, as the empty request list then shows.
        Semantics.know("cookbook", "红烧肉", new org.json.JSONObject("{\"data\":{\"result\":[{\"name\":\"红烧肉\"}]}}"));
        Semantics.know("music", "稻香", new org.json.JSONObject("{\"data\":{\"result\":[{\"name\":\"稻香\"}]}}"));
        Semantics.know("openQA", "长城有多长", new org.json.JSONObject("{\"answer\":{\"text\":\"两万一千公里\"}}"));

        JSONObject cook = ask("红烧肉怎么做");
        assertEquals("cookbook_one", item(cook).getString("type"));
        assertEquals("红烧肉", detail(cook).getString("name"));
        assertTrue(answers.requests.isEmpty());
        assertEquals("稻香", detail(ask("我想听稻香")).getString("name"));
        // The address is taken from the sentence itself, without any Semantics entry; websitUrl is
        // the key as the answer spells it.
        assertEquals("www.example.com", item(ask("打开网址www.example.com")).getJSONObject("params").getString("websitUrl"));
        assertEquals("两万一千公里", item(ask("长城有多长")).getJSONObject("params").getString("intelligentanswer"));
    }

    @Test
    public void radioAndSmartHomeAreBroadcast() {
        // The radio answer is sent as broadcasts to two explicit FM radio components, and one
        // on_speech_end carries no data.
        say(WITH_RESULT, "打开收音机");
        List<String> components = shadowOf(app).getBroadcastIntents().stream().filter(i -> i.getComponent() != null)
                .map(i -> i.getComponent().flattenToString()).collect(Collectors.toList());
        assertTrue(components.toString(), components.contains("com.mediatek.FMRadio/com.mediatek.FMRadio.FMRadioActivity"));
        assertTrue(components.contains("com.caf.fmradio/com.caf.fmradio.FMRadio"));
        assertTrue(sent("/speech/on_speech_end").stream().anyMatch(m -> m.getData() == null || m.getData().length == 0));

        // The smart-home answer is one broadcast with 8 extras, holding the device, temperature
        // and room taken from the sentence.
        say(WITH_RESULT, "把客厅的空调调到26度");
        Intent home = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "com.renralia.smartcontrol".equals(i.getAction())).findFirst().get();
        assertEquals(8, home.getExtras().size());
        assertEquals("空调", home.getStringExtra("device"));
        assertEquals("26", home.getStringExtra("temp"));
        assertEquals("客厅", home.getStringExtra("room"));
    }

    @Test
    public void taxiGoesFromTheStoredAddress() {
        say(WITH_RESULT, "打车去机场");
        // Advances the main looper's clock 700 ms, so tasks posted within that delay run before
        // the toast is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertEquals(app.getString(R.string.didi_loaction_fail_tips), ShadowToast.getTextOfLatestToast());
        assertNull(watch.lastMessage("/speech/on_result"));

        // With an address stored under location/address, the taxi answer starts there, and the
        // destination from the sentence is written back as endPoi. Index 0 is right because the
        // first attempt sent no result.
        SharedPreferences location = app.getSharedPreferences("location", Context.MODE_PRIVATE);
        location.edit().putString("address", "人民广场").commit();
        say(WITH_RESULT, "打车去机场");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        JSONObject taxi = item(answer("/speech/on_result", 0)).getJSONObject("params");
        assertEquals("人民广场", taxi.getString("startPoi"));
        assertEquals("机场", taxi.getString("endPoi"));
        assertEquals("机场", location.getString("endPoi", null));
    }

    /** Asks as the watch's typed search does, and gives the reply on that path. */
    private JSONObject query(String keyword) {
        // Typed search asks and answers on the same path. The keyword is spliced into the JSON as
        // it is, so it must not contain quotes or backslashes.
        int before = sent("/query/search").size();
        send("/query/search", "{\"keyword\":\"" + keyword + "\"}");
        return answer("/query/search", before);
    }

    @Test
    public void typedQueriesAreAnsweredHere() throws Exception {
        weather.addArea("101020100", "上海", "黄浦", 31.2, 121.5, "晴", 20, 10);
        fix(31.2, 121.5, "上海");
        JSONObject forecast = item(query("天气")).getJSONObject("params").getJSONArray("pageData").getJSONObject(0);
        assertEquals("上海", forecast.getString("location"));
        // Typed weather with a fix asks the weather server by coordinates, and the first request
        // carries the latitude.
        assertTrue(weather.requests.toString(), weather.requests.get(0).contains("la=31.2"));

        assertEquals("秒表", item(query("秒表")).getJSONObject("params").getString("object"));
        // A reminder without a time is set about five minutes from now; the check allows one
        // minute either side of now + 300000 ms.
        long remindAt = item(query("提醒我喝水")).getJSONObject("params").getLongValue("time");
        assertTrue(Math.abs(remindAt - System.currentTimeMillis() - 5 * 60 * 1000) < 60 * 1000);
        // The train record comes back only when the request's from and to arguments are 上海 and 深圳.
        answers.add("public.train", record("G1"), "from", "上海", "to", "深圳");
        assertEquals("G1", detail(query("高铁")).getString("name"));

        send("/query/search", "{\"keyword\":\"播放音乐\"}");
        send("/query/search", "{\"keyword\":\"http://music.example/a.mp3+播放\"}");
        // An array holder lets the polling lambda keep the started activity; the player opens as
        // an ACTION_VIEW of the URL with type audio/mp3.
        Intent[] play = new Intent[1];
        waitFor("the player", () -> (play[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, play[0].getAction());
        assertEquals("http://music.example/a.mp3", play[0].getDataString());
        assertEquals("audio/mp3", play[0].getType());
    }

    @Test
    @Config(qualifiers = "zh")
    public void typedWeatherInChineseIsUnderstoodThenAskedByCity() throws Exception {
        // With the Chinese qualifier, the first weather request looks up the city id by the name
        // 上海 rather than by coordinates. The voice-only session beforehand is where the fix is
        // taken.
        weather.addArea("101020100", "上海", "黄浦", 31.2, 121.5, "晴", 20, 10);
        fix(31.2, 121.5, "上海");
        // The watch's speech session took the fix.
        say("{\"startMode\":\"start_mode_only_voice_result\"}", "你好");
        JSONObject forecast = item(query("天气")).getJSONObject("params").getJSONArray("pageData").getJSONObject(0);
        assertEquals("上海", forecast.getString("location"));
        assertTrue(weather.requests.toString(), weather.requests.get(0).startsWith("/WeatherAPI/weather/getCityId {name=上海}"));
    }

    @Test
    @Config(application = SpeechTest.HostApp.class)
    public void withTheHostAppSpeechGoesToTheEngineAndQueriesToTheQaServer() throws Exception {
        SpeechServer speech = SpeechServer.begin();
        QaServer qa = new QaServer(getClass().getResourceAsStream("/qa-server.p12"), "standin".toCharArray());
        try {
            waitFor("the speech service", () -> SpeechManager.getInstance().isReady());
            // Ten silent frames are enough to open an asr connection; cancel ends that session
            // before the query is made.
            send("/speech/start_record", "start_mode_only_voice_result");
            for (int i = 0; i < 10; i++) {
                watch.sendMessage(app.getPackageName(), signature, "/speech/audio", new byte[640]);
            }
            waitFor("a speech server connection", () -> speech.last() != null && speech.last().params != null);
            assertEquals("/websocket/asr", speech.last().path);
            send("/speech/cancel", "");

            qa.put("长城有多长", "{\"status\":\"success\",\"content\":{\"task\":\"faq\"}}");
            assertEquals("faq", query("长城有多长").getJSONObject("content").getString("task"));
            // The QA server's first request carries the task help, and the answer passes its
            // content straight through.
            assertEquals("help", qa.requests.get(0).getString("task"));
        } finally {
            speech.stop(1000);
            qa.stop();
        }
    }

    @Test
    public void nearbyNeedsTheFix() throws Exception {
        // Without a fix the nearby answer has status need_location; with one, the request carries
        // the fix's coordinates as text.
        assertEquals("need_location", ask("附近的酒店").getString("status"));
        fix(31.2, 121.5, "上海");
        answers.add("public.nearby", record("和平饭店"), "category", "酒店");
        assertEquals("和平饭店", detail(ask("附近的酒店")).getString("name"));
        assertEquals("31.2", answers.last().get("lat"));
        assertEquals("121.5", answers.last().get("lng"));
    }
}
