/*
 * The setup screen for Bluetooth. The button only asks the adapter to turn on, and the machine
 * moves on only when the state-change broadcast arrives. That broadcast is heard only between
 * onStart and onStop, and the event goes out through the controller provided by the base class.
 */
package com.renralia.wear.companion.setup;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renralia.companion.R;
import com.renralia.wear.companion.fsm.StateFragment2;

/**
 * Asks the user to turn Bluetooth on; once the adapter reports STATE_ON, sends EVENT_BLUETOOTH_ON.
 */
public class TurnOnBluetoothFragment extends StateFragment2 {

    private final BroadcastReceiver mStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Intermediate states such as turning on are ignored, and a broadcast without the
            // extra reads as ERROR and is ignored as well.
            if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR) == BluetoothAdapter.STATE_ON) {
                getController().sendEvent("EVENT_BLUETOOTH_ON");
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_turn_on_bluetooth, container, false);
        view.findViewById(R.id.turn_on).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // enable works asynchronously; its outcome arrives later as the broadcast above,
                // not as a result here.
                BluetoothAdapter.getDefaultAdapter().enable();
            }
        });
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        getActivity().registerReceiver(mStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    @Override
    public void onStop() {
        // Unregistering here, before super.onStop, pairs with the registration in onStart, so the
        // receiver never outlives the visible period.
        getActivity().unregisterReceiver(mStateReceiver);
        super.onStop();
    }
}
