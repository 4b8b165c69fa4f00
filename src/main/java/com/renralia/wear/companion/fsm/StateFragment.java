/*
 * Has no view of its own: onAttach casts the activity to StateHost, hands it a new controller and
 * starts from the host's start state, so each attach begins the machine afresh.
 */
package com.renralia.wear.companion.fsm;

import android.app.Activity;
import android.app.Fragment;

/**
 * Headless fragment that starts the host's state machine once it is attached.
 */
public class StateFragment extends Fragment {

    public StateFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        StateHost host = (StateHost) activity;
        StateController controller = new StateController(host);
        host.attachFsmController(controller);
        controller.start(host.getStartState());
    }
}
