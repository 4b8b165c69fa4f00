/*
 * Pairing failure screen whose retry button sends EVENT_RETRY carrying the fragment's data, which
 * PairingFailedState maps back to ConnectDeviceState.
 */
package com.renralia.wear.companion.setup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renralia.companion.R;
import com.renralia.wear.companion.fsm.StateFragment2;

public class PairingFailedFragment extends StateFragment2 {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pairing_failure, container, false);
        view.findViewById(R.id.retry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without data there is nothing to retry with, so the click is ignored.
                if (getData() != null) {
                    getController().sendEvent("EVENT_RETRY", getData());
                }
            }
        });
        return view;
    }
}
