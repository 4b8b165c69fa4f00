/*
 * Receives phone-state broadcasts and records the latest state. For each non-empty state it
 * publishes the state to the watch as a data item and sets audio back to normal mode on idle. It
 * then forwards all the broadcast's extras to PhoneStateIntentService, which does the per-state
 * work. Broadcasts with no "state" extra are ignored.
 */
package com.renralia.watch.apps.incall;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.renralia.android.wearable.PutDataBuilder;
import com.renralia.android.wearable.Wearable;
import com.renralia.companion.WatchApiClient;

public class PhoneStateBroadcastReceiver extends BroadcastReceiver {

	/**
	 * Public so other code can read the most recent state; it is updated before any other
	 * handling.
	 */
	public static String lastState;
	private static boolean hasState = false;

	private static String lastNumber = "";
	
	
	@SuppressLint("NewApi") 
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("PhoneStateBroadcastReceiver", "intent ->" + intent);

		Bundle bundle = intent.getExtras();
		String number = intent.getStringExtra("incoming_number");
		if (number == null)
			number = "";
		String state = intent.getStringExtra("state");

		if(!TextUtils.isEmpty(state)){
			
			Log.d("PhoneStateBroadcastReceiver", "state=" + state + " number=" + number);
			lastState = state;
			notifyPhoneState(context, state);
			
			// Resetting to MODE_NORMAL on idle undoes an in-call audio mode, such as the one
			// CallMessageReceiver sets when it closes Bluetooth SCO.
			if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
				AudioManager mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
				mAudioManager.setMode(AudioManager.MODE_NORMAL);
			}
			
			final Intent mIntent = new Intent(context, PhoneStateIntentService.class);
			// The whole extras bundle is copied, so the service sees the same "state" and
			// "incoming_number" values as this receiver.
			if(bundle!=null)mIntent.putExtras(bundle);
			final ComponentName componentName = context.startService(mIntent);
			Log.d("PhoneStateBroadcastReceiver", "context.startService(mIntent) .... "+componentName);
		}
	}
	
	private void notifyPhoneState(Context context ,String state) {
		PutDataBuilder requestBuilder = PutDataBuilder
				.fromPath("/incomingcall/incoming_call/phone_state_change");
		requestBuilder.getDataMap().putString("state", state);
		Wearable.DataApi.putDataItem(WatchApiClient.getClient(),
				requestBuilder.asPutDataRequest());
	}
	

}
