/*
 * Reads the SIM state once and publishes it to the watch as a single integer in a data item at
 * /sim/sim_state_changed.
 */
package com.renralia.watch.apps.incall;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.renralia.android.wearable.PutDataBuilder;
import com.renralia.android.wearable.Wearable;
import com.renralia.companion.WatchApiClient;

public class SimStateReporter {
	public static void reportSimState(Context context) {
		TelephonyManager mTelephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		int simState = mTelephonyManager.getSimState();
		int simStat;
		// Every state other than ready, including absent or locked, is reported as 0.
		if (TelephonyManager.SIM_STATE_READY == simState) {
			simStat = 1;// sim卡状态为ready
		} else {
			simStat = 0;// sim卡状态不是ready
		}
		PutDataBuilder requestBuilder = PutDataBuilder
				.fromPath("/sim/sim_state_changed");
		requestBuilder.getDataMap().putInt("state", simStat);
		Wearable.DataApi.putDataItem(WatchApiClient.getClient(),
				requestBuilder.asPutDataRequest());
	}
}
