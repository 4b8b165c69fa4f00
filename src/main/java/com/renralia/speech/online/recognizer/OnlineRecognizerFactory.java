/*
 * Holds app credentials and optional settings in a lazily created shared instance, and builds
 * configured recognizers from them. init must succeed first, because createRecognizer returns null
 * until it has. After that, each call constructs a new recognizer of the requested type, applies
 * the stored settings and returns it without starting it. Most setters ignore null or empty values
 * so the earlier value stays, while setChannel, setOutput and setUserId store whatever they get.
 * Settings changed later do not reach recognizers already created.
 */
package com.renralia.speech.online.recognizer;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.renralia.speech.RecognitionEventListener;
import com.renralia.speech.location.Location;

/**
 * 创建在线识别器的工厂类，封装各种在线识别器的创建流程
 */
public class OnlineRecognizerFactory {
    private static final String TAG = OnlineRecognizerFactory.class.getName();

    private static OnlineRecognizerFactory instance = null;

    private Context context = null;
    private String appId = null;
    private String appKey = null;
    private String partner = null;
    private String vadParam = null;

    private String grammar = null;

    private String oneboxSource = null;
    private String host = null;
    private String oneboxVersion = null;
    private String oneboxExtra = null;

    /**
     * This default is parsed by Location.parse for every recognizer unless setLocation supplies a
     * non-empty string.
     */
    private String location = ",,,,,,0,0";

    private String userId = null;
    private String channel = null;
    private String output = null;

    private OnlineRecognizerFactory() {
    }

    public static OnlineRecognizerFactory getInstance() {
        if (null == instance) {
            instance = new OnlineRecognizerFactory();
        }
        return instance;
    }

    private boolean initialized = false;

    /**
     * 初始化，必须在创建识别器之前调用
     *
     * @param context   上下文
     * @param appId     App ID
     * @param appKey    App Key
     * @param partner 合作ID
     */
    public void init(Context context, String appId, String appKey, String partner) {
        // A null context leaves initialized unchanged: an earlier successful init still stands,
        // and otherwise createRecognizer keeps returning null.
        if (null == context) {
            Log.e(TAG, "context is null, it is not a valid initialization. pls check");
        } else {
            this.context = context;
            this.appId = appId;
            this.appKey = appKey;
            this.partner = partner;

            initialized = true;
        }
    }

    public OnlineRecognizer2 createRecognizer(RecognitionEventListener listener, RecognizerType type) {
        if (!initialized) {
            Log.e(TAG, "You should init OnlineRecognizerFactory first.");
            return null;
        }

        return buildRecognizer(listener, type);
    }

    private OnlineRecognizer2 buildRecognizer(RecognitionEventListener listener, RecognizerType type) {
        OnlineRecognizer2 recognizer;

        // The response timeout is 10000 for SEMANTIC, ONEBOX and ASR but 0 for VOICE_INPUT;
        // RECORDING_ONLY has no case, so it reaches default and returns null.
        switch (type) {
            case SEMANTIC:
                recognizer = new SemanticRecognizer(context, appKey, listener, partner);
                recognizer.setResponseTimeout(10000);
                break;
            case ONEBOX:
                OneboxRecognizer oneboxRecognizer = new OneboxRecognizer(context, appId, listener, partner);
                recognizer = oneboxRecognizer;

                // Version, source and extra are applied only when non-empty, while channel and
                // output are passed on even when null.
                if (!TextUtils.isEmpty(oneboxVersion)) {
                    oneboxRecognizer.setVersion(oneboxVersion);
                }
                if (!TextUtils.isEmpty(oneboxSource)) {
                    oneboxRecognizer.setSource(oneboxSource);
                }
                if (!TextUtils.isEmpty(oneboxExtra)) {
                    oneboxRecognizer.setExtra(oneboxExtra);
                }
                oneboxRecognizer.setChannel(channel);
                oneboxRecognizer.setOutput(output);
                recognizer.setResponseTimeout(10000);
                break;
            case ASR:
                recognizer = new AsrRecognizer(context, appKey, listener, partner);
                recognizer.setResponseTimeout(10000);
                break;
            case VOICE_INPUT:
                recognizer = new VoiceInputRecognizer(context, appKey, listener, partner);
                recognizer.setResponseTimeout(0);
                break;
            default:
                Log.e(TAG, "Unsupported recognizer type " + type + "is requested");
                return null;
        }

        // Common settings are applied after the type-specific ones; the 10000 connect timeout
        // replaces the base default, and continuous mode is always turned on.
        Location auditorLocation = Location.parse(location);

        recognizer.setLocation(auditorLocation);
        recognizer.setConnectTimeout(10000);

        recognizer.setPartialResults(true);
        recognizer.setContinuous(true);

        // The VAD timeout is reset to "11500" and then replaced when a vadParam was stored, so
        // setVadParam("8000") yields "8000".
        recognizer.setVadTimeout("11500");

        // Without a stored host the base class's default address stays in place.
        if (!TextUtils.isEmpty(host)) {
            recognizer.setHost(host);
        }
        if (!TextUtils.isEmpty(grammar)) {
            recognizer.setGrammar(grammar);
        }

        if (!TextUtils.isEmpty(vadParam)) {
            recognizer.setVadTimeout(vadParam);
        }

        return recognizer;
    }

    /**
     * 设置定位信息
     *
     * @param location eg, ",,,,,,0,0"
     */
    public void setLocation(String location) {

        // Empty input keeps the previous value, so these setters cannot clear a setting back to
        // its default.
        if (!TextUtils.isEmpty(location)) {
            this.location = location;
        }
    }

    public void setOneboxVersion(String oneboxVersion) {
        if (!TextUtils.isEmpty(oneboxVersion)) {
            this.oneboxVersion = oneboxVersion;
        }
    }

    /**
     * 设置服务地址
     *
     * @param host 地址，如果不设置则使用默认地址
     */
    public void setHost(String host) {
        if (!TextUtils.isEmpty(host)) {
            this.host = host;
        }
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * 设置渠道，随 onebox 请求发送
     */
    public void setChannel(String channel) {
        this.channel = channel;
    }

    /**
     * 设置输出方式，随 onebox 请求发送；不设置则为 "app"
     */
    public void setOutput(String output) {
        this.output = output;
    }

    public void setOneboxSource(String source) {
        if (!TextUtils.isEmpty(source)) {
            this.oneboxSource = source;
        }
    }

    public void setOneboxExtra(String eId) {
        if (!TextUtils.isEmpty(eId)) {
            this.oneboxExtra = eId;
        }
    }


    /**
     * 设置默认识别内容
     *
     * @param grammar 内容
     */
    public void setGrammar(String grammar) {
        if (!TextUtils.isEmpty(grammar)) {
            this.grammar = grammar;
        }
    }

    /**
     * 设置语音间隔
     *
     * @param vadParam 内容
     */
    public void setVadParam(String vadParam) {
        if (!TextUtils.isEmpty(vadParam)) {
            this.vadParam = vadParam;
        }
    }

    public enum RecognizerType {
        ASR,
        VOICE_INPUT,
        SEMANTIC,
        ONEBOX,
        RECORDING_ONLY
    }
}
