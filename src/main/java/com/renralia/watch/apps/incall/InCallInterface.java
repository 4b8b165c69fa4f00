package com.renralia.watch.apps.incall;

/**
 * Call actions. endCall2 reports whether hanging up succeeded.
 */
public interface InCallInterface {

    boolean endCall2();

    void answerCall();
}
