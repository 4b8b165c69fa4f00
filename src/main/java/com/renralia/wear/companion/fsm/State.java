/*
 * Base class whose controller link is set by StateController just before onEnter runs;
 * getController returns null until then, and only code in this package can set it.
 */
package com.renralia.wear.companion.fsm;

/**
 * A state of the setup machine. Its class's {@link Transitions} name the events that leave it; the
 * controller builds it with the no-argument constructor when a transition enters it.
 */
public abstract class State {
    private StateController mController;

    /**
     * The controller creates states reflectively through this public no-argument constructor, so
     * every subclass needs one too.
     */
    public State() {
    }

    void setController(StateController controller) {
        mController = controller;
    }

    public StateController getController() {
        return mController;
    }

    /**
     * Called on the main thread once the state is current, with the event that entered it and the
     * event's data (null for the start state).
     */
    public abstract void onEnter(String event, Object data);
}
