/*
 * Screen shown by NoBluetoothState; it only inflates a static layout and handles no input.
 */
package com.renralia.wear.companion.setup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renralia.companion.R;
import com.renralia.wear.companion.fsm.StateFragment2;

public class NoBluetoothFragment extends StateFragment2 {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_no_bluetooth, container, false);
    }
}
