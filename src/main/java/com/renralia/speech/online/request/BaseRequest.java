/*
 * Drives one recognition through four flags guarded by the object's lock. opened lets frames go
 * straight out; ended blocks new audio and arms the response timer; cancelled silences every later
 * report; failed stops a closing or timed-out socket from reporting a second error. Callers use
 * sendAudio and stop from their own thread while the WebSocket library calls onOpen, onMessage and
 * onClose on its own. Frames and the end request made before the open are therefore replayed in
 * onOpen, in the order they were made.
 */
package com.renralia.speech.online.request;

import com.renralia.speech.ErrorCode;
import com.renralia.speech.location.Location;
import com.renralia.speech.util.HashUtils;
import com.renralia.speech.util.Logger;
import com.renralia.speech.util.SpeechConfig;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * One recognition over a WebSocket to the speech server. On open it sends the parameters as a
 * JSON text message, then each encoded audio frame as a binary message (frames sent before the
 * open are held); stop() sends {"action":"end"}, cancel() closes. The server answers with JSON
 * messages by "type": "partial" {text, fake, fixed}, "transcript" {text}, "result" {result},
 * "silence", "error" {code: an ErrorCode name, msg}, and closes when it is done. A failed connect,
 * a dropped socket or no close within the response timeout after stop() is a NETWORK_ERROR.
 */
public abstract class BaseRequest extends WebSocketClient implements RequestClient {
    private static final String TAG = SpeechConfig.TAG_PREFIX + BaseRequest.class.getName();

    private final String appKey;
    private final String deviceId;
    private final Location location;
    private final RecognizerCallback callback;
    private final String vadTimeout;
    private final int responseTimeout;
    private final int networkType;
    private boolean partialResults;
    private boolean continuous;
    private String grammar;
    private String deviceVersion;
    private final Map<String, String> extraParams = new LinkedHashMap<>();

    /**
     * Frames that arrive before the socket opens are held here; onOpen sends them and clears the
     * list.
     */
    private final List<byte[]> pending = new ArrayList<>();
    private boolean opened;
    private boolean ended;
    private boolean cancelled;
    private boolean failed;
    private Timer responseTimer;

    public BaseRequest(URI uri, String appKey, String deviceId, Location location, RecognizerCallback callback,
                       String vadTimeout, int connectTimeout, int responseTimeout, int networkType) {
        super(uri, new Draft_6455(), null, connectTimeout);
        this.appKey = appKey;
        this.deviceId = deviceId;
        this.location = location;
        this.callback = callback;
        this.vadTimeout = vadTimeout;
        this.responseTimeout = responseTimeout;
        this.networkType = networkType;
    }

    /**
     * Extra parameters are put last, so a putParam key equal to a standard one, such as "grammar",
     * replaces the standard value. The LinkedHashMap keeps extras in the order they were first
     * put.
     */
    protected JSONObject buildParams() {
        JSONObject params = new JSONObject();
        try {
            params.put("device_id", deviceId);
            params.put("vad_timeout", vadTimeout);
            params.put("network_type", networkType);
            params.put("partial_results", partialResults);
            params.put("continuous", continuous);
            params.put("grammar", grammar);
            for (Map.Entry<String, String> extra : extraParams.entrySet()) {
                params.put(extra.getKey(), extra.getValue());
            }
        } catch (JSONException e) {
            Logger.error(TAG, e.toString());
        }
        return params;
    }

    public String getAppKey() {
        return appKey;
    }

    public Location getLocation() {
        return location;
    }

    public String getDeviceVersion() {
        return deviceVersion;
    }

    public void setDeviceVersion(String deviceVersion) {
        this.deviceVersion = deviceVersion;
    }

    /** A parameter sent beside the others. */
    public void putParam(String key, String value) {
        extraParams.put(key, value);
    }

    /**
     * The SHA-1 of appKey followed by deviceId; any failure is logged and an empty string is
     * returned.
     */
    public String getSign() {
        try {
            return HashUtils.sha1(appKey + deviceId);
        } catch (Exception e) {
            Logger.error(TAG, e.toString());
            return "";
        }
    }

    public void setPartialResults(boolean partialResults) {
        this.partialResults = partialResults;
    }

    public void setContinuous(boolean continuous) {
        this.continuous = continuous;
    }

    public void setGrammar(String grammar) {
        this.grammar = grammar;
    }

    @Override
    public synchronized void onOpen(ServerHandshake handshake) {
        opened = true;
        send(buildParams().toString());
        for (byte[] frame : pending) {
            send(frame);
        }
        pending.clear();
        if (ended) {
            sendEnd();
        }
    }

    @Override
    public synchronized void sendAudio(byte[] frame) {
        if (ended || cancelled) {
            return;
        }
        // Cloned because the caller may reuse its buffer, and a held frame would otherwise change
        // before it is sent.
        byte[] copy = frame.clone();
        if (opened) {
            try {
                send(copy);
            } catch (WebsocketNotConnectedException e) {
                Logger.debug(TAG, "Audio frame dropped, connection closed");
            }
        } else {
            pending.add(copy);
        }
    }

    @Override
    public synchronized void stop() {
        if (ended || cancelled) {
            return;
        }
        ended = true;
        if (opened) {
            sendEnd();
        }
        // Example: a responseTimeout of 5000 reports NETWORK_ERROR and closes if no close arrives
        // within 5 s; a close before then stops the timer in onClose. A value of 0 or less sets no
        // timer at all.
        if (responseTimeout > 0) {
            responseTimer = new Timer();
            responseTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // fail runs before close, so when the close later reaches onClose, failed is
                    // already set and nothing is reported twice.
                    fail("no answer within " + responseTimeout + " ms");
                    close();
                }
            }, responseTimeout);
        }
    }

    private void sendEnd() {
        try {
            send("{\"action\":\"end\"}");
        } catch (WebsocketNotConnectedException e) {
            Logger.debug(TAG, "End not sent, connection closed");
        }
    }

    @Override
    public synchronized void cancel() {
        // Setting cancelled first makes fail and onClose report nothing, so a cancelled request
        // ends silently.
        cancelled = true;
        stopTimer();
        close();
    }

    @Override
    public void onMessage(String message) {
        try {
            JSONObject json = new JSONObject(message);
            String type = json.getString("type");
            if ("partial".equals(type)) {
                callback.onResult(json.getString("text"), json.optBoolean("fake"), json.optString("fixed"));
            } else if ("transcript".equals(type)) {
                callback.onPartialResult(json.getString("text"));
            } else if ("result".equals(type)) {
                callback.onRecognized(json.get("result").toString());
            } else if ("silence".equals(type)) {
                callback.onStop();
            } else if ("error".equals(type)) {
                ErrorCode code;
                try {
                    code = ErrorCode.valueOf(json.getString("code"));
                } catch (IllegalArgumentException e) {
                    code = ErrorCode.NETWORK_ERROR;
                }
                synchronized (this) {
                    // Marks the request failed so that the close that follows reports no second
                    // error.
                    failed = true;
                }
                callback.onError(code, json.optString("msg"));
            }
        } catch (JSONException | IllegalArgumentException e) {
            Logger.error(TAG, "Unreadable message from the server: " + message);
        }
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        stopTimer();
        synchronized (this) {
            if (cancelled || (ended && code == CloseFrame.NORMAL)) {
                return;
            }
        }
        fail("connection closed: " + code + " " + reason);
    }

    @Override
    public void onError(Exception e) {
        Logger.debug(TAG, "WebSocket error " + e);
    }

    /**
     * Whoever sets failed first reports. The callback is called outside the lock, so it does not
     * run while holding the request's lock.
     */
    private void fail(String msg) {
        synchronized (this) {
            if (failed || cancelled) {
                return;
            }
            failed = true;
        }
        callback.onError(ErrorCode.NETWORK_ERROR, msg);
    }

    private synchronized void stopTimer() {
        if (responseTimer != null) {
            responseTimer.cancel();
            responseTimer = null;
        }
    }
}
