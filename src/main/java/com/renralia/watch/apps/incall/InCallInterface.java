package com.renralia.watch.apps.incall;

/**
 * Call actions. endCall reports whether hanging up succeeded.
 */
public interface InCallInterface {

    boolean endCall();

    void answerCall();
}
