/*
 * Worker thread for one final transcript. run parses the transcript with IntentParser, picks the
 * Action subclass that matches the code, wraps it in a ResultBuilder, and passes the JSON string
 * to OfflineRecognizer.onResult. GARBAGE produces no callback at all.
 */
package com.renralia.speech.offline.recognizer;

import com.renralia.be.speech.recognizer.jni.ACTION_CODE;
import com.renralia.speech.offline.result.ResultBuilder;
import com.renralia.speech.offline.action.Action;
import com.renralia.speech.offline.action.CallAction;
import com.renralia.speech.offline.action.OpenAppAction;
import com.renralia.speech.offline.action.SmartHomeAction;
import com.renralia.speech.util.Logger;
import com.renralia.speech.util.SpeechConfig;

import org.json.JSONException;
import org.json.JSONObject;

// Parses the final transcript and reports the resulting action
public class ResultDispatcher extends Thread {
    private static final String TAG = SpeechConfig.TAG_PREFIX + ResultDispatcher.class.getName();
    private String transcript = null;
    private OfflineRecognizer callback = null;

    /**
     * A null transcript or recognizer throws here, on the thread that calls stop, before any
     * thread starts.
     */
    public ResultDispatcher(String transcript,
                            OfflineRecognizer callback) {
        this.transcript = transcript;
        this.callback = callback;
        if (this.transcript == null || this.callback == null) {
            throw new RuntimeException(TAG + " finalTranscript or mCallabck is not set.");
        }
    }

    @Override
    public void run() {
        Logger.debug(TAG, "Process mFinalTranscript: " + transcript);
        JSONObject result = IntentParser.parse(transcript);
        ACTION_CODE code = ACTION_CODE.GARBAGE;
        String data = "";
        try {
            // IntentParser stores the enum object, so this cast holds. If either lookup fails,
            // code stays GARBAGE and nothing is reported.
            code = (ACTION_CODE)result.get("code");
            data = result.getString("data");
        } catch (JSONException e) {
            Logger.error(TAG, e.toString());
            data = "";
        }
        Action builder = null;

        switch (code) {
            case GARBAGE:
                // nothing to report
                break;
            case VOICE_ACTIONS:
                builder = new SmartHomeAction(code, data);
                break;
            case CALL:
                builder = new CallAction(code, data);
                break;
            // Both codes go to CallAction, which uses the code to decide whether data is a name or
            // a number.
            case CALL_NUM:
                builder = new CallAction(code, data);
                break;
            case OPEN_APP:
                builder = new OpenAppAction(code, data);
                break;
            // Any other code, including SMS, ends this thread with a RuntimeException and no
            // callback.
            default:
                throw new RuntimeException(TAG + "Action code " + code
                        + " is not yet supported");
        }

        // builder is null only in the GARBAGE case.
        if (builder != null)	{
            ResultBuilder rb = new ResultBuilder(builder);
            callback.onResult(rb.toJson());
        }
    }
}
