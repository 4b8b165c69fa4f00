/*
 * Shows PairingFailedFragment on entry; EVENT_RETRY returns to ConnectDeviceState for another
 * attempt and EVENT_BACK is also accepted.
 */
package com.renralia.wear.companion.setup;

import com.renralia.wear.companion.fsm.State;
import com.renralia.wear.companion.fsm.Transition;
import com.renralia.wear.companion.fsm.Transitions;

@Transitions(transitions = {
        @Transition(event = "EVENT_RETRY", from = PairingFailedState.class,
                callback = ConnectDeviceState.class),
        @Transition(event = "EVENT_BACK", from = PairingFailedState.class)
})
public class PairingFailedState extends State {
    @Override
    public void onEnter(String from, Object args) {
        getController().showFragment(PairingFailedFragment.class);
    }
}
