/*
 * Setup state that shows ScanDeviceFragment on entry. EVENT_FOUND leads to ConnectDeviceState,
 * EVENT_BLUETOOTH_OFF from this state leads to TurnOnBluetoothState, and EVENT_BACK from this
 * state has no callback.
 */
package com.renralia.wear.companion.setup;

import com.renralia.wear.companion.fsm.State;
import com.renralia.wear.companion.fsm.Transition;
import com.renralia.wear.companion.fsm.Transitions;

@Transitions(transitions = {
    @Transition(event = "EVENT_FOUND", callback = ConnectDeviceState.class),
    @Transition(event = "EVENT_BLUETOOTH_OFF", from = ScanDeviceState.class, callback = TurnOnBluetoothState.class),
    @Transition(event = "EVENT_BACK", from = ScanDeviceState.class)
})
public class ScanDeviceState extends State {

  @Override
  public void onEnter(String event, Object info) {
    getController().showFragment(ScanDeviceFragment.class);
  }

}
