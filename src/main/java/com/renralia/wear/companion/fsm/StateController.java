/*
 * Drives a reflective state machine. start walks the Transitions annotations breadth-first from
 * the start state and collects one flat list of transitions. After that, sendEvent posts each
 * event to the main looper, where handle picks the first matching transition and enter builds the
 * next state. Each entry gets a rising id, and its event data is stored under that id, so a
 * fragment shown with showFragment can later fetch it through getEntryData. The host's transition
 * listeners hear every entry before the state's own onEnter runs.
 */
package com.renralia.wear.companion.fsm;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the setup machine for its host: holds the current state, takes the transitions from the
 * {@link Transitions} of every state reachable from the start state, and shows the states'
 * fragments through the host.
 */
public class StateController {
    private static final String STATE_ID = "com.renralia.fitwear.companion.FragmentController.STATE_ID";

    private final StateHost mHost;
    /** Events may come from any thread; each is handled later, on the main thread. */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<Transition> mTransitions = new ArrayList<Transition>();
    /**
     * Keyed by entry id rather than by state class, so a fragment gets the data of the very entry
     * that showed it, even after later entries.
     */
    private final SparseArray<Parcelable> mEntryData = new SparseArray<Parcelable>();
    private State mCurrentState;
    private int mCurrentId;
    /**
     * Only ever grows; the first state entered gets id 1.
     */
    private int mLastId;

    public StateController(StateHost host) {
        mHost = host;
    }

    /**
     * Reads the transitions of the start state and, transitively, of each state they lead to, then
     * enters the start state.
     */
    void start(Class<? extends State> startState) {
        List<Class<? extends State>> reached = new ArrayList<Class<? extends State>>();
        reached.add(startState);
        // An index loop rather than for-each, because the list grows while it is walked; each
        // class is added only once, so its annotation is read once even when transitions form a
        // cycle.
        for (int i = 0; i < reached.size(); i++) {
            Transitions transitions = reached.get(i).getAnnotation(Transitions.class);
            if (transitions == null) {
                continue;
            }
            for (Transition transition : transitions.transitions()) {
                mTransitions.add(transition);
                // A callback of State itself marks a transition that moves nowhere, so it is not a
                // state to visit.
                if (transition.callback() != State.class && !reached.contains(transition.callback())) {
                    reached.add(transition.callback());
                }
            }
        }
        enter(startState, null, null);
    }

    public void sendEvent(String event) {
        sendEvent(event, null);
    }

    public void sendEvent(final String event, final Parcelable data) {
        // The event is posted even when the caller is already on the main thread, so an event sent
        // inside onEnter is handled after that onEnter returns, never nested in it.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                handle(event, data);
            }
        });
    }

    /**
     * The first transition of the event whose from is any state or the current one; its callback is
     * the next state. None, or a callback of State itself, leaves the current state.
     */
    private void handle(String event, Parcelable data) {
        for (Transition transition : mTransitions) {
            // A from of State.class matches in any state; the list is in discovery order, so the
            // start state's transitions are tried before those of states found later.
            if (transition.event().equals(event) && (transition.from() == State.class
                    || (mCurrentState != null && transition.from() == mCurrentState.getClass()))) {
                if (transition.callback() != State.class) {
                    enter(transition.callback(), event, data);
                }
                // Stops at the first match even when it moves nowhere, so later transitions for
                // the same event are not tried.
                return;
            }
        }
    }

    private void enter(Class<? extends State> stateClass, String event, Parcelable data) {
        State state;
        try {
            // Needs an accessible no-argument constructor; failures are rethrown unchecked because
            // no caller on the main thread handles them.
            state = stateClass.newInstance();
        } catch (InstantiationException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        state.setController(this);
        // The id is set before the listeners and onEnter run, so a showFragment call made from
        // onEnter tags the fragment with this entry; the third entry, for example, passes 3.
        mCurrentId = ++mLastId;
        mEntryData.put(mCurrentId, data);
        mCurrentState = state;
        for (TransitionListener listener : mHost.getTransitionListeners()) {
            listener.onTransition(state, event, data);
        }
        // Listeners come first, then the state, so observers see the new state before it acts.
        state.onEnter(event, data);
    }

    public Parcelable getEntryData(int stateId) {
        return mEntryData.get(stateId);
    }

    /**
     * Shows the fragment of the current state; its arguments carry the state's id, by which it reads
     * its entry data.
     */
    public void showFragment(Class<? extends Fragment> fragmentClass) {
        Bundle args = new Bundle();
        args.putInt(STATE_ID, mCurrentId);
        mHost.switchToFragment(fragmentClass, args, false);
    }

    public void finishHost() {
        mHost.finish();
    }
}
