/*
 * Shows ConnectDeviceFragment on entry; a connection success leads to TerminationState, a pairing
 * failure to PairingFailedState, and EVENT_BACK is also accepted here.
 */
package com.renralia.wear.companion.setup;

import com.renralia.wear.companion.fsm.State;
import com.renralia.wear.companion.fsm.Transition;
import com.renralia.wear.companion.fsm.Transitions;

@Transitions(transitions = {
        @Transition(event = "EVENT_CONNECT_SUCCESS", from = ConnectDeviceState.class,
                callback = TerminationState.class),
        @Transition(event = "EVENT_PAIR_FAILURE", from = ConnectDeviceState.class,
                callback = PairingFailedState.class),
        @Transition(event = "EVENT_BACK", from = ConnectDeviceState.class)

})
public class ConnectDeviceState extends State {
    @Override
    public void onEnter(String from, Object args) {
        getController().showFragment(ConnectDeviceFragment.class);
    }
}
