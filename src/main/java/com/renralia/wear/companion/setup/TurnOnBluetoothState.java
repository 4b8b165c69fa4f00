/*
 * Setup state that shows TurnOnBluetoothFragment on entry. From here EVENT_BLUETOOTH_ON leads to
 * ScanDeviceState. It is the start state when an adapter exists but is disabled.
 */
package com.renralia.wear.companion.setup;

import com.renralia.wear.companion.fsm.State;
import com.renralia.wear.companion.fsm.Transition;
import com.renralia.wear.companion.fsm.Transitions;

@Transitions(transitions = {
    @Transition(event = "EVENT_BACK", from = TurnOnBluetoothState.class),
    @Transition(event = "EVENT_BLUETOOTH_ON", from = TurnOnBluetoothState.class, callback = ScanDeviceState.class)
})
public class TurnOnBluetoothState extends State {

  @Override
  public void onEnter(String event, Object info) {
    getController().showFragment(TurnOnBluetoothFragment.class);
  }

}
