/*
 * An invisible activity opened from a reminder notification. It cancels that notification, dials
 * the number from the "number" extra and finishes. The tag and id are rebuilt from the number with
 * the same scheme InCallMessageReceiver used to post the notification.
 */
package com.renralia.watch.apps.incall;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.WindowManager;

import com.renralia.companion.R;

public class RemindCallActivity  extends Activity{

	private NotificationManager notificationManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.transparent);
		WindowManager.LayoutParams params = getWindow().getAttributes();
		// Alpha 0 makes the window fully transparent, so the user sees only the call that follows.
		params.alpha = 0.0f;
		getWindow().setAttributes(params);

		notificationManager = (NotificationManager) getSystemService(
				Context.NOTIFICATION_SERVICE);

	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		String pnum = getIntent().getStringExtra("number");
		// With no number the activity stays open and invisible, because finish is called only from
		// dialNumber.
		if(!TextUtils.isEmpty(pnum)){
			String tag = "incall_notifi"+pnum;

			int id = extractNotificationId(pnum);
			
			notificationManager.cancel(tag, id);
			
			dialNumber(pnum);

		}
		
	}
	
	
	private void dialNumber(String number) {
		final Intent call = new Intent(Intent.ACTION_CALL);
		call.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		call.setData(Uri.parse("tel:" + number));
		startActivity(call);
		finish(); 
	}
	
	/**
	 * Must stay identical to InCallMessageReceiver.extractNotificationId, or cancel targets a
	 * different id and the reminder stays visible.
	 */
	private int extractNotificationId(String number){
		int length = number.length();
		if (length < 5) {
			return 1;
		}
		String id = number.substring(length - 5, length - 1);
		int retVal = 1;
		try{
			retVal = Integer.parseInt(id);
		} catch(NumberFormatException e){
			e.printStackTrace();
		}
		return retVal;
	}
}
