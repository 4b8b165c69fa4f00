package com.renralia.companion.speech;

import static com.renralia.companion.host.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.provider.ContactsContract;

import com.renralia.android.wearable.AppKeyGen;
import com.renralia.companion.CompanionApplication;
import com.renralia.companion.contacts.ContactManager;
import com.renralia.companion.host.AppHost;
import com.renralia.companion.host.ContactsHost;
import com.renralia.companion.host.SystemHost;
import com.renralia.companion.info.CompanionLocation;
import com.renralia.speech.SpeechManager;
import com.renralia.speech.SpeechService;
import com.renralia.speech.offline.recognizer.ModelLoader;
import com.renralia.speech.util.HashUtils;
import com.renralia.standin.SpeechServer;
import com.renralia.standin.ToneSpeech;
import com.renralia.standin.WatchStandIn;
import com.renralia.watch.common.ByteEncoder;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Speech from the watch, recognized online by the speech server stand-in or offline by the engine
 * stand-in, from the app's start on a device where the host app is installed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SpeechTest.HostApp.class)
public class SpeechTest {
    /** The app on a device where speech's host app, com.renralia.baiding, is installed. */
    public static class HostApp extends CompanionApplication {
        @Override
        public void onCreate() {
            // A bare package entry for com.renralia.baiding, installed before super.onCreate so
            // that the app's startup already finds it.
            PackageInfo host = new PackageInfo();
            host.packageName = "com.renralia.baiding";
            host.applicationInfo = new ApplicationInfo();
            host.applicationInfo.packageName = host.packageName;
            shadowOf(getPackageManager()).installPackage(host);
            super.onCreate();
        }
    }

    private Application app;
    private SpeechServer server;
    private WatchStandIn watch;
    private String signature;

    /** The server runs, 张三 is a contact, the speech service is ready and the watch is paired. */
    private void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = SpeechServer.begin();
        ContactsHost.serve().addContact(1, "张三", "13800000000", false);
        app.getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
        waitFor("the speech service", () -> SpeechManager.getInstance().isReady());
        waitFor("the contact", () -> ContactManager.getInstance().getContactNames() != null
                && ContactManager.getInstance().getContactNames().contains("张三"));
        watch = AppHost.pairWatch(app);
        signature = AppKeyGen.getAppKey(app, app.getPackageName()).signature;
    }

    @After
    public void stopServer() throws Exception {
        // server stays null in tests that never call start.
        if (server != null) {
            server.stop(1000);
        }
    }

    /**
     * The path is formed by plain concatenation, so it relies on workFolder ending with a
     * separator.
     */
    private File model(String name) {
        return new File(SpeechService.workFolder + "hll_recognizer/" + name);
    }

    private void send(String path, byte[] data) {
        watch.sendMessage(app.getPackageName(), signature, path, data);
    }

    /** Starts a recognition in the mode and speaks the sentence, followed by that much silence. */
    private void say(String mode, String sentence, int silentMillis) {
        // The mode is sent as UTF-8 text, either a bare mode name or a JSON object.
        send("/speech/start_record", mode.getBytes(StandardCharsets.UTF_8));
        short[] speech = ToneSpeech.say(sentence);
        // Arrays.copyOf pads with zero samples at 16 per millisecond: 100 ms adds 1600 samples,
        // which is 5 frames of silence.
        speak(Arrays.copyOf(speech, speech.length + silentMillis * 16));
    }

    /** Sends the samples as the watch does, 640 bytes a message. */
    private void speak(short[] pcm) {
        // Each message holds 320 samples as low byte then high byte, and the loop relies on the
        // sample count being a multiple of 320.
        for (int at = 0; at < pcm.length; at += 320) {
            byte[] frame = new byte[640];
            for (int i = 0; i < 320; i++) {
                frame[2 * i] = (byte) pcm[at + i];
                frame[2 * i + 1] = (byte) (pcm[at + i] >> 8);
            }
            send("/speech/audio", frame);
        }
    }

    /** Stops, as the watch does once it has heard the whole sentence back. */
    private void stopAfter(String sentence) {
        // Waits until the server's latest session has reported the whole sentence as a partial,
        // and only then stops recording.
        waitFor("the whole sentence", () -> server.last() != null && server.last().partials.contains(sentence));
        send("/speech/stop_record", new byte[0]);
    }

    private String text(String path) {
        waitFor(path, () -> watch.lastMessage(path) != null);
        // Plain UTF-8 text; on_result is different, since it is ByteEncoder-encoded JSON that
        // result decodes.
        return new String(watch.lastMessage(path).getData(), StandardCharsets.UTF_8);
    }

    private JSONObject result() throws Exception {
        waitFor("/speech/on_result", () -> watch.lastMessage("/speech/on_result") != null);
        return new JSONObject(new String(ByteEncoder.decode(watch.lastMessage("/speech/on_result").getData()),
                StandardCharsets.UTF_8));
    }

    private static JSONObject detail(JSONObject result) throws Exception {
        return result.getJSONObject("content").getJSONArray("data").getJSONObject(0)
                .getJSONObject("params").getJSONArray("details").getJSONObject(0);
    }

    @Test
    public void startBindsTheServiceAndCompilesTheContactsGrammar() throws Exception {
        start();
        List<Integer> states = new ArrayList<>();
        // Gathers the state extras of the client's state-change broadcasts in the order they were
        // sent; the first three must be 1, 2 and 3.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("com.renralia.streaming.speechclient.action.STATE_CHANGED".equals(intent.getAction())) {
                states.add(intent.getIntExtra("com.renralia.streaming.speechclient.extra.STATE", 0));
            }
        }
        assertEquals(Arrays.asList(1, 2, 3), states.subList(0, 3));
        // Polls until words.txt and md5sum.txt exist and HCLG.fst holds the call line for 张三. A
        // read that fails because the file is missing or half-written returns false, so polling
        // goes on.
        waitFor("the contacts' grammar", () -> {
            try {
                return model("words.txt").exists() && model("md5sum.txt").exists()
                        && new String(Files.readAllBytes(model("HCLG.fst").toPath()), StandardCharsets.UTF_8)
                        .contains("打电话给张三\t<CALL> 张三");
            } catch (java.io.IOException e) {
                return false;
            }
        });
    }

    @Test
    public void semanticRecognitionAnswersWithTheContactsNumber() throws Exception {
        start();
        // Semantic mode with versionCode 7 opens a /websocket/semantic session, which must carry
        // vad_timeout 11500.
        say("{\"versionCode\":7,\"startMode\":\"start_mode_with_semantic\"}", "打电话给张三", 100);
        stopAfter("打电话给张三");
        assertEquals("打电话给张三", text("/speech/on_speech_end"));
        assertEquals("13800000000", detail(result()).getString("number"));
        // Partial results travel on their own: the whole one comes, not necessarily last.
        waitFor("the whole partial result", () -> watch.messages.stream().anyMatch(m -> m.getPath()
                .equals("/speech/on_partial_result") && "打电话给张三".equals(new String(m.getData(), StandardCharsets.UTF_8))));
        waitFor("the stop of the recording", () -> watch.lastMessage("/speech/on_stop_record") != null);
        assertEquals("/websocket/semantic", server.last().path);
        assertEquals("11500", server.last().params.getString("vad_timeout"));
    }

    @Test
    @Config(application = CompanionApplication.class)
    public void withoutTheHostAppNoSpeechServiceIsBound() {
        // Without the host package, the test waits for the app's watch client to connect, then
        // checks that no SpeechService exists and that no state broadcast was sent.
        app = RuntimeEnvironment.getApplication();
        waitFor("the app's client", () -> com.renralia.companion.WatchApiClient.getClient().isConnected());
        assertNull(SystemHost.service(SpeechService.class));
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            assertFalse("com.renralia.streaming.speechclient.action.STATE_CHANGED".equals(intent.getAction()));
        }
    }

    @Test
    public void asrEndsWhenTheServerHearsSilence() throws Exception {
        start();
        // No stop_record is sent; the 1000 ms of trailing silence must end the session on the
        // server's side, and voice-only mode gives no result.
        say("start_mode_only_voice_result", "打开微信", 1000);
        assertEquals("打开微信", text("/speech/on_speech_end"));
        assertEquals("/websocket/asr", server.last().path);
        assertNull(watch.lastMessage("/speech/on_result"));
    }

    @Test
    public void voiceInputAsksForDictation() throws Exception {
        start();
        // Voice input mode must ask the server for dictation and silence detection.
        say("start_mode_with_voice_input", "你好", 0);
        waitFor("the parameters", () -> server.last() != null && server.last().params != null);
        assertEquals("enable", server.last().params.getString("enable_dictation"));
        assertEquals("enable", server.last().params.getString("silence_detection"));
    }

    @Test
    public void smsAnswersWithTheContactsNumber() throws Exception {
        start();
        say("start_mode_with_semantic", "发短信给张三", 100);
        stopAfter("发短信给张三");
        JSONObject result = result();
        assertEquals("public.sms", result.getJSONObject("content").getString("task"));
        assertEquals("13800000000", detail(result).getString("phoneNumber"));
    }

    @Test
    public void silenceIsNoSpeechAndCancelClosesTheConnection() throws Exception {
        start();
        send("/speech/start_record", "start_mode_only_voice_result".getBytes(StandardCharsets.UTF_8));
        // 16000 zero samples is one second of silence; stopping after it gives the error
        // NO_SPEECH.
        speak(new short[16000]);
        waitFor("the connection", () -> server.last() != null && server.last().params != null);
        send("/speech/stop_record", new byte[0]);
        assertEquals("NO_SPEECH", text("/speech/on_error"));

        send("/speech/start_record", "start_mode_with_semantic".getBytes(StandardCharsets.UTF_8));
        short[] speech = ToneSpeech.say("打电话给张三");
        // Half the samples of the sentence; the wait needs a second session whose partials hold
        // 打电话, then cancel must close the connection without ending it.
        speak(Arrays.copyOf(speech, speech.length / 2));
        waitFor("half the sentence", () -> server.sessions.size() == 2 && server.last().partials.contains("打电话"));
        send("/speech/cancel", new byte[0]);
        waitFor("/speech/on_cancel", () -> watch.lastMessage("/speech/on_cancel") != null);
        waitFor("the close", () -> server.last().closed);
        assertFalse(server.last().ended);
    }

    /** The offline side is ready once the grammar with the contacts is loaded. */
    private void offlineReady() {
        // Waits until the model loader exists and holds the general decoder.
        waitFor("the offline model", () -> ModelLoader.getInstance() != null
                && ModelLoader.getInstance().hasDecoder("hll_general_recognizer"));
    }

    @Test
    public void mixOnlineSendsTheSignedRequestAndTheCallAnswer() throws Exception {
        start();
        // The fix is set on the location manager directly; its serialized form, URL-encoded, is
        // expected as the device-address parameter.
        android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.9);
        fix.setLongitude(116.4);
        fix.setTime(System.currentTimeMillis());
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        offlineReady();
        say("{\"versionCode\":7,\"startMode\":\"start_mode_with_result\"}", "打电话给张三", 100);
        stopAfter("打电话给张三");
        assertEquals("13800000000", detail(result()).getString("number"));
        JSONObject params = server.last().params;
        assertEquals("/websocket/onebox", server.last().path);
        String address = URLDecoder.decode(params.getString("device-address"), "UTF-8");
        assertEquals(CompanionLocation.getInstance().getLastLocation().serialize(), address);
        assertTrue(address, address.contains("39.9"));
        assertEquals("7", params.getString("device-version"));
        assertEquals("app", params.getString("output"));
        // Concatenating null with the device id gives the text "null" followed by the id, so for
        // an id abc the sign must be the SHA-1 of nullabc.
        assertEquals(HashUtils.sha1(null + params.getString("device_id")), params.getString("sign"));
    }

    @Test
    public void mixOfflineAnswersWithoutANetwork() throws Exception {
        start();
        offlineReady();
        // With no active network the call is recognized and answered offline, and the server never
        // sees a session.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        say("start_mode_with_result", "打电话给张三", 1000);
        assertEquals("13800000000", detail(result()).getString("number"));
        assertTrue(server.sessions.isEmpty());
    }
}
