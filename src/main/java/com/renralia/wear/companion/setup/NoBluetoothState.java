/*
 * Shows NoBluetoothFragment on entry; EVENT_BACK is the only transition declared for this state.
 */
package com.renralia.wear.companion.setup;

import com.renralia.wear.companion.fsm.State;
import com.renralia.wear.companion.fsm.Transition;
import com.renralia.wear.companion.fsm.Transitions;

@Transitions(
        transitions = {
                @Transition(event = "EVENT_BACK", from = NoBluetoothState.class)
        }
)
public class NoBluetoothState extends State {
    @Override
    public void onEnter(String from, Object args) {
        getController().showFragment(NoBluetoothFragment.class);
    }
}
