/*
 * Turns TelephonyManager call-state callbacks into intents for PhoneStateIntentService. It uses
 * the same "state" and "incoming_number" extras that PhoneStateBroadcastReceiver forwards, so both
 * sources feed one handler.
 */
package com.renralia.watch.apps.incall;

import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.renralia.companion.common.DebugLog;

public class CallStateListener extends PhoneStateListener {

	private Context context;

	public CallStateListener(Context context) {
		this.context = context;
	}

	@Override
	public void onCallStateChanged(int state, String incomingNumber) {
		super.onCallStateChanged(state, incomingNumber);
		DebugLog.logFormatted("FitPhoneStateListener", "state=" + state + " incomingNumber="
		        + incomingNumber);

		final Intent intent = new Intent(context, PhoneStateIntentService.class);
		switch (state) {
		case TelephonyManager.CALL_STATE_IDLE:
			intent.putExtra("state", TelephonyManager.EXTRA_STATE_IDLE);
			context.startService(intent);
			break;
		case TelephonyManager.CALL_STATE_RINGING:
			intent.putExtra("state", TelephonyManager.EXTRA_STATE_RINGING);
			// Only the ringing state carries the number, because only the ringing path looks up
			// the caller; unknown state values start no service.
			intent.putExtra("incoming_number", incomingNumber);
			context.startService(intent);
			break;
		case TelephonyManager.CALL_STATE_OFFHOOK:
			intent.putExtra("state", TelephonyManager.EXTRA_STATE_OFFHOOK);
			context.startService(intent);
			break;
		default:
			break;
		}
	}

}
