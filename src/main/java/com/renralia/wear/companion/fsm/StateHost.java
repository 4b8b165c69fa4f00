/*
 * Contract a hosting activity fulfils: it supplies and accepts the state controller, lists
 * transition listeners, names the start state, switches fragments and finishes.
 */
package com.renralia.wear.companion.fsm;

import android.app.Fragment;
import android.os.Bundle;

import java.util.List;

public interface StateHost {
    StateController getController();
    void attachFsmController(StateController controller);
    List<TransitionListener> getTransitionListeners();

    void switchToFragment(Class<? extends Fragment> fragmentCls, Bundle args, boolean animate);

    Class<? extends State> getStartState();

    void finish();
}
