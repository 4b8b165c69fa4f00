/*
 * Callback receiving a state, an event name and its data.
 */
package com.renralia.wear.companion.fsm;

public interface TransitionListener {
    void onTransition(State state, String event, Object data);
}
