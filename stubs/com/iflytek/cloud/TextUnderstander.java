package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for iFlytek's typed understanding (com.iflytek.cloud.TextUnderstander), which no
 * registry serves: called members only. It tells what Semantics makes of the text, on the main
 * thread.
 */
public class TextUnderstander {
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean understanding;

    public static TextUnderstander createTextUnderstander(Context context, final InitListener initListener) {
        TextUnderstander understander = new TextUnderstander();
        if (initListener != null) {
            understander.main.post(() -> initListener.onInit(ErrorCode.SUCCESS));
        }
        return understander;
    }

    public boolean isUnderstanding() {
        return understanding;
    }

    /**
     * onError is never called here: every text ends in onResult, with rc 4 when it can't be
     * placed, whereas iFlytek's reports failures through onError.
     */
    public int understandText(final String text, final TextUnderstanderListener listener) {
        understanding = true;
        main.post(() -> {
            if (understanding) {
                understanding = false;
                listener.onResult(new UnderstanderResult(Semantics.understand(text)));
            }
        });
        return ErrorCode.SUCCESS;
    }

    public void cancel() {
        understanding = false;
    }
}
