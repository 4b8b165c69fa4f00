/*
 * Base for online recognizers that stream Speex-encoded audio through a client made by subclasses
 * and relay the client's events to a RecognitionEventListener. start checks connectivity, asks
 * createClient for a fresh client and connects it. feedAudio splits PCM into encoder frames and
 * sends each encoded frame, and stop or release end the session. The started flag and the client
 * are shared by these methods under one lock, so audio is ignored before start succeeds and after
 * stop or release. Settings must be made before start, because createClient reads them only then.
 */
package com.renralia.speech.online.recognizer;

import android.content.Context;
import android.net.ConnectivityManager;

import com.renralia.be.streaming.speex.SpeexBand;
import com.renralia.be.streaming.speex.SpeexWrapper;
import com.renralia.be.streaming.speex.SpeexWrapperMode;
import com.renralia.speech.AudioRecognizer;
import com.renralia.speech.ErrorCode;
import com.renralia.speech.RecognitionEventListener;
import com.renralia.speech.location.Location;
import com.renralia.speech.online.request.RecognizerCallback;
import com.renralia.speech.online.request.RequestClient;
import com.renralia.speech.util.ByteUtils;
import com.renralia.speech.util.DeviceIdUtil;
import com.renralia.speech.util.Logger;
import com.renralia.speech.util.NetworkUtils;
import com.renralia.speech.util.SpeechConfig;

public abstract class OnlineRecognizer2 implements AudioRecognizer, RecognizerCallback {
    private static final String TAG = SpeechConfig.TAG_PREFIX + OnlineRecognizer2.class.getName();
    /**
     * The application context is kept rather than the caller's, so holding it for the recognizer's
     * lifetime does not hold on to an activity.
     */
    private Context appContext = null;

    private RecognitionEventListener listener = null;

    private RequestClient client;

    private String vadTimeout;
    private boolean partialResults;
    private boolean continuous;
    private String host;
    private String grammar;
    private String partner;

    private int connectTimeout;
    private int responseTimeout;

    private Location location;

    /**
     * True only between a successful start and the next stop or release; read and written only
     * under lock.
     */
    private boolean started = false;

    //音频编码状态
    private SpeexWrapper encoder = null;

    private ConnectivityManager connectivityManager;
    private int networkType;

    /**
     * One monitor serialises start, feedAudio, stop and release, so audio is never sent while a
     * client is being created, stopped or cancelled.
     */
    private final Object lock = new Object();

    /**
     * Called by start under the lock once per new session; the returned client is connected by
     * start itself.
     */
    protected abstract RequestClient createClient();

    public OnlineRecognizer2(Context context, RecognitionEventListener listener, String partner) {
        this.appContext = context.getApplicationContext();
        this.listener = listener;

        // Defaults are a VAD timeout of "11500", a 10 s connect timeout, a 15 s response timeout
        // and partial results on, with continuous mode off until set.
        this.vadTimeout = "11500";
        connectTimeout = 10 * 1000;
        responseTimeout = 15 * 1000;
        partialResults = true;
        this.partner = partner;
        host = "speech-server.example:55555";
        this.location = new Location();

        connectivityManager = (ConnectivityManager)
                appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network type is sampled once here. Both the encoder complexity and the value later
        // passed to the client come from this snapshot, so a later network change is not reflected
        // in this instance.
        networkType = NetworkUtils.getNetworkType(connectivityManager);

        // 根据网络类型选择编码参数
        int complexity = 4;

        // Type 2 gives complexity 8 and type 1 gives 7; any other value keeps 4.
        if (networkType == 2) {
            complexity = 8;
        } else if (networkType == 1) {
            complexity = 7;
        }

        // A single wideband encoder is reused by every feedAudio call across all sessions of this
        // instance.
        encoder = new SpeexWrapper(SpeexBand.WIDEBAND, complexity, SpeexWrapperMode.ENCODE);
    }

    public int getNetworkType() {
        return networkType;
    }

    /**
     * 设置连接超时，默认为10000
     *
     * @param connectTimeout 超时时间
     */
    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    /**
     * 设置请求超时，默认为15000
     *
     * @param responseTimeout 超时时间
     */
    public void setResponseTimeout(int responseTimeout) {
        this.responseTimeout = responseTimeout;
    }


    /**
     * 设置是否返回中间结果
     *
     * @param isEnabled 是否
     */
    public void setPartialResults(boolean isEnabled) {
        partialResults = isEnabled;
    }

    /**
     * 设置是否允许对话输入
     *
     * @param isEnabled 是否
     */
    public void setContinuous(boolean isEnabled) {
        this.continuous = isEnabled;
    }

    /**
     * 设置定位信息
     *
     * @param location 位置信息
     */
    public void setLocation(Location location) {
        this.location = location;
    }

    /**
     * 设置服务地址
     *
     * @param host 地址，如果不设置则使用默认地址
     */
    public void setHost(String host) {
        this.host = host;
    }

    public void setVadTimeout(String vadTimeout) {
        this.vadTimeout = vadTimeout;
    }


    /**
     * 设置默认识别内容
     *
     * @param grammar 内容
     */
    public void setGrammar(String grammar) {
        this.grammar = grammar;
    }


    protected String getGrammar() {
        return grammar;
    }

    @Override
    public void start() {
        Logger.debug(TAG, "start");

        synchronized (lock) {
            if (!started) {
                // With no connection the listener gets NO_NETWORK and started stays false, so a
                // later start can retry and feedAudio keeps dropping audio.
                if (!NetworkUtils.isNetworkConnected(connectivityManager)) {
                    listener.onError(ErrorCode.NO_NETWORK, "Network is not available.");
                } else {
                    // A start while already started does nothing, so there is at most one client
                    // per session.
                    client = createClient();
                    client.connect();
                    started = true;
                }
            }
        }
    }

    protected boolean isPartialResults() {
        return partialResults;
    }

    protected boolean isContinuous() {
        return continuous;
    }

    protected String getDeviceId() {
        return DeviceIdUtil.getDeviceId(appContext);
    }

    protected String getVadTimeout() {
        return vadTimeout;
    }

    /**
     * Subclasses pass this into their request clients, so client events arrive at the
     * RecognizerCallback methods below.
     */
    protected RecognizerCallback getCallback() {
        return this;
    }

    protected int getConnectTimeout() {
        return connectTimeout;
    }

    protected int getResponseTimeout() {
        return responseTimeout;
    }

    protected String getPartner() {
        return partner;
    }

    protected String getHost() {
        return host;
    }

    protected Location getLocation() {
        return location;
    }

    @Override
    public void onStop() {
        Logger.debug(TAG, "webSocket onSilence");

        // The client's stop event is reported to the listener as silence detected.
        listener.onSilenceDetected();
    }

    @Override
    public void onPartialResult(String s) {
        Logger.debug(TAG, "onSpeechEnd: " + s);
        // The client's onPartialResult is forwarded to the listener's onFinalResult, while
        // onResult below forwards to the listener's onPartialResult with isFake and sub.
        listener.onFinalResult(s);
    }

    @Override
    public void onRecognized(String result) {
        Logger.debug(TAG, "onResult: " + result);
        listener.onResult(result);
    }

    @Override
    public void onError(ErrorCode errorCode, String text) {
        Logger.debug(TAG, "onError ErrorCode: " + errorCode + " Msg: " + text);
        listener.onError(errorCode, text);
    }

    @Override
    public void onResult(String partialResult, boolean isFake, String sub) {
        Logger.debug(TAG, "onPartialResult :" + partialResult + " ,isFake:" + isFake);
        listener.onPartialResult(partialResult, isFake, sub);
    }

    @Override
    public void feedAudio(byte[] bytes) {
        synchronized (lock) {
            if (!started) {
                return;
            }

            // Null or empty input is dropped without any callback.
            if (bytes == null || bytes.length <= 0)
                return;

            short[] raw = ByteUtils.bytesToShorts(bytes);

            // The samples must split into whole encoder frames. With an input frame size of 320,
            // 640 shorts are encoded as two frames, while 500 shorts throw before anything is
            // sent.
            if ((raw.length % encoder.GetInputFrameSize()) != 0) {
                throw new RuntimeException("Input raw audio data size must be multiple of "
                        + encoder.GetInputFrameSize() + " now it is " + bytes.length);
            }

            // Both buffers are allocated once per call and reused for every frame.
            short[] rawSlice = new short[encoder.GetInputFrameSize()];
            byte[] encodeSlice = new byte[encoder.GetOutputFrameSize()];

            for (int i = 0; i < ((raw.length) / (encoder.GetInputFrameSize())); i++) {

                System.arraycopy(raw, i * encoder.GetInputFrameSize(), rawSlice, 0, rawSlice.length);
                encoder.Encode(rawSlice, encodeSlice, rawSlice.length);
                // Frames are encoded and sent one at a time, in input order.
                client.sendAudio(encodeSlice);
            }
        }
    }

    @Override
    public void stop() {
        synchronized (lock) {
            if (started) {
                Logger.debug(TAG, "getReadyState " + client.getReadyState());
                // The client reference is kept after stop, so a release afterwards finds started
                // false and neither cancels the client nor calls onCancel.
                client.stop();
                started = false;
            }
        }
    }

    @Override
    public void release() {
        synchronized (lock) {
            if (started) {
                // The listener's onCancel is called only when a session was active; the client
                // reference is dropped.
                client.cancel();
                client = null;
                listener.onCancel();
                started = false;
            }
        }
    }
}
