/*
 * Final setup state: entering it asks the controller to finish the host. Only EVENT_BACK from this
 * state is declared.
 */
package com.renralia.wear.companion.setup;

import com.renralia.wear.companion.fsm.State;
import com.renralia.wear.companion.fsm.Transition;
import com.renralia.wear.companion.fsm.Transitions;

@Transitions(transitions = {
    @Transition(event = "EVENT_BACK", from = TerminationState.class)
})
public class TerminationState extends State {

  @Override
  public void onEnter(String event, Object info) {
    getController().finishHost();
  }

}
