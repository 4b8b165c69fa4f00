/*
 * On every broadcast it receives, starts DataLayerListenerService first. For Bluetooth on/off
 * changes it then updates the connection notification. The notification is cancelled when the
 * adapter is off. When the adapter is on, it shows state 1 if WatchMessenger reports a connection
 * and state 0 if not. The notification update runs only once CompanionApplication has an instance.
 */
package com.renralia.companion.receiver;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renralia.companion.CompanionApplication;
import com.renralia.companion.notification.NotificationHelper;
import com.renralia.watch.DataLayerListenerService;
import com.renralia.watch.WatchMessenger;

public class StartReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent dataLayerIntent = new Intent(context , DataLayerListenerService.class) ;
		// The service is started before the action check, so any action this receiver is
		// registered for brings it up.
		context.startService(dataLayerIntent);
		
		if( intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED) ){//蓝牙开关状态变化的广播
			if( CompanionApplication.getInstance() != null ){
				if( !BluetoothAdapter.getDefaultAdapter().isEnabled() ){
					NotificationHelper.cancelConnectionNotification();
				}else if( BluetoothAdapter.getDefaultAdapter().isEnabled() ){
					if( !WatchMessenger.getInstance().isConnected() ){
						NotificationHelper.showConnectionNotification(0, null) ;
					}else{
						NotificationHelper.showConnectionNotification(1, null) ;
					}
				}
			}
		}
	 
	}
	
}
