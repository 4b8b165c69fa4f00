/*
 * Fragment base bound to one state: its id comes from the arguments on attach, and getData asks
 * the host's controller for that state's entry data.
 */
package com.renralia.wear.companion.fsm;

import android.app.Activity;
import android.app.Fragment;
import android.os.Parcelable;

public abstract class StateFragment2 extends Fragment {
    private int mStateId;

    /**
     * The hosting activity must implement StateHost.
     */
    public StateController getController() {
        return ((StateHost) getActivity()).getController();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mStateId = getArguments().getInt("com.renralia.fitwear.companion.FragmentController.STATE_ID");
    }

    public Parcelable getData() {
        return getController().getEntryData(mStateId);
    }
}
