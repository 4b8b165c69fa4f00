/*
 * Callbacks a recognizer uses to report errors, cancellation, partial, intermediate and final
 * text, and detected silence.
 */
package com.renralia.speech;

public interface RecognitionEventListener {
    void onError(ErrorCode errorCode, String msg);
    
    void onCancel();

    void onFinalResult(String result);
    
    void onPartialResult(String partialTranscription,
            boolean isFake, String fixedContent);
    
    void onResult(String result);

    void onSilenceDetected();
}
