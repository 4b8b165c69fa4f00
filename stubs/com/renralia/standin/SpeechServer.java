package com.renralia.standin;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the speech server (speech-server.example:55555, on its own loopback address by
 * stubs/hosts), speaking the protocol of com.renralia.speech.online.request.BaseRequest. Each
 * connection sends its parameters, then wideband Speex frames, which it decodes and hears
 * (ToneSpeech): it sends "partial" results as the sentence grows (when partial_results is set),
 * "silence" after 0.5 s of silence that follows sound, and on {"action":"end"} the transcript
 * ("" if nothing was heard), then, on /websocket/semantic and /websocket/onebox, the answer in
 * ResultBuilder's envelope, and closes. "打电话给X" is a public.call, "发短信给X" a public.sms, with
 * X as the detail's name (and phone number when X is digits); anything else is "empty". It keeps
 * each connection's path, parameters and sentence.
 */
public class SpeechServer extends WebSocketServer {
    private static final int SILENCE_FRAMES = 25;

    /** One connection, as the server saw it. */
    public static class Session {
        public volatile String path;
        public volatile JSONObject params;
        public volatile String sentence = "";
        public volatile boolean ended;
        public volatile boolean closed;
        public final List<String> partials = new CopyOnWriteArrayList<>();
        final ToneSpeech.Ear ear = new ToneSpeech.Ear();
        final SpeexDecoder decoder = new SpeexDecoder(1);
        boolean silenceSent;
    }

    public final List<Session> sessions = new CopyOnWriteArrayList<>();
    private CountDownLatch latch;

    public SpeechServer() throws Exception {
        super(new InetSocketAddress(InetAddress.getByName("speech-server.example"), 55555));
        setReuseAddr(true);
    }

    /** Starts it and waits until it listens. */
    public static SpeechServer begin() throws Exception {
        SpeechServer server = new SpeechServer();
        server.latch = new CountDownLatch(1);
        server.start();
        server.latch.await();
        return server;
    }

    @Override
    public void onStart() {
        if (latch != null) {
            latch.countDown();
        }
    }

    public Session last() {
        return sessions.isEmpty() ? null : sessions.get(sessions.size() - 1);
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        Session session = new Session();
        session.path = URI.create(handshake.getResourceDescriptor()).getPath();
        conn.setAttachment(session);
        sessions.add(session);
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        Session session = conn.getAttachment();
        try {
            JSONObject json = new JSONObject(message);
            if (session.params == null) {
                session.params = json;
            } else if ("end".equals(json.optString("action"))) {
                session.ended = true;
                finish(conn, session);
            }
        } catch (JSONException e) {
            conn.close(1003, "not JSON");
        }
    }

    @Override
    public void onMessage(WebSocket conn, ByteBuffer frame) {
        Session session = conn.getAttachment();
        byte[] bytes = new byte[frame.remaining()];
        frame.get(bytes);
        short[] pcm = session.decoder.decode(bytes);
        session.ear.feed(pcm, pcm.length);
        String text = session.ear.text();
        if (!text.equals(session.sentence)) {
            session.sentence = text;
            if (session.params != null && session.params.optBoolean("partial_results")) {
                session.partials.add(text);
                send(conn, message("partial", "text", text, "fake", false, "fixed", text));
            }
        }
        if (!session.silenceSent && session.ear.heardSound() && session.ear.silentFrames() >= SILENCE_FRAMES) {
            session.silenceSent = true;
            send(conn, message("silence"));
        }
    }

    private void finish(WebSocket conn, Session session) {
        send(conn, message("transcript", "text", session.sentence));
        if (session.path.endsWith("/semantic") || session.path.endsWith("/onebox")) {
            send(conn, message("result", "result", answer(session.sentence)));
        }
        conn.close(1000);
    }

    /** The answer to a sentence, in ResultBuilder's envelope. */
    static JSONObject answer(String sentence) {
        String task = sentence.startsWith("打电话给") ? "public.call" : sentence.startsWith("发短信给") ? "public.sms" : null;
        JSONObject content = new JSONObject();
        JSONObject result = new JSONObject();
        try {
            content.put("query", sentence).put("msg_id", "").put("confidence", 1.0);
            if (task == null) {
                return result.put("status", "empty").put("content", content.put("task", "").put("data", new JSONArray()));
            }
            String who = sentence.substring(4);
            JSONObject detail = new JSONObject().put("name", who).put("phoneNumber", who.matches("\\d+") ? who : "");
            JSONObject data = new JSONObject().put("source", "").put("type", "call_one")
                    .put("params", new JSONObject().put("details", new JSONArray().put(detail)));
            content.put("task", task).put("data", new JSONArray().put(data))
                    .put("semantic", new JSONObject().put("action", task).put("extras", new JSONObject()));
            return result.put("status", "success").put("content", content);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject message(String type, Object... pairs) {
        try {
            JSONObject message = new JSONObject().put("type", type);
            for (int i = 0; i < pairs.length; i += 2) {
                message.put((String) pairs[i], pairs[i + 1]);
            }
            return message;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(WebSocket conn, JSONObject message) {
        if (conn.isOpen()) {
            conn.send(message.toString());
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        Session session = conn.getAttachment();
        if (session != null) {
            session.closed = true;
            session.decoder.close();
        }
    }

    @Override
    public void onError(WebSocket conn, Exception e) {
        if (conn == null && latch != null) {
            latch.countDown();
        }
    }
}
