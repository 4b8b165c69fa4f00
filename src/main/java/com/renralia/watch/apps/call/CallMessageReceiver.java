/*
 * Dispatches call requests that arrive from the watch by message path: dialing a number, returning
 * a contact photo, turning Bluetooth SCO audio off and reporting dual-SIM support. Each branch
 * reads its payload from the event. Where a reply is due, it goes back through Wearable.MessageApi
 * to "default_node", using the client from WatchApiClient.getOrInit. Paths that match no branch
 * are ignored.
 */
package com.renralia.watch.apps.call;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.renralia.android.wearable.Wearable;
import com.renralia.companion.R;
import com.renralia.companion.WatchApiClient;
import com.renralia.companion.contacts.ContactManager;
import com.renralia.companion.settings.DeviceSettings;
import com.renralia.companion.view.DualCardDialog;
import com.renralia.watch.MessageListener;
import com.renralia.watch.MessageRouter;
import com.renralia.wear.util.BitmapUtils;

/**
 * 从手机接受消息
 * 
 */
public class CallMessageReceiver implements MessageListener {

	@Override
    public void onMessageReceived(MessageRouter.MessageEvent event) {
        final String msgPath = event.getMessage().getPath();
        Log.d("OutCallMessageReceiver", "Path: " + msgPath);
        // The payload of a dial request is the phone number as bytes, which placeCall decodes with
        // the platform default charset.
        if ("/call/call_to".equals(msgPath)) {
            placeCall(event);
        } else if ("/call/query_contact_photo".equals(msgPath)) {
            // No reply is sent when the payload is null. sendContactPhoto also stays silent when
            // no photo or no encoded bytes are found, so the watch gets no answer in those cases.
            if (event.getMessage().getData() != null) {
                sendContactPhoto(event);
            }
        } else if ("/call/close_bt_sco".equals(msgPath)) {
            AudioManager audioManager = (AudioManager) event.getContext().getSystemService(
                    Context.AUDIO_SERVICE);
            audioManager.setMode(AudioManager.MODE_IN_CALL);
            audioManager.setBluetoothScoOn(false);
        } else if ("/call/query_dual_card".equals(msgPath)) {
            /* 判断双卡 */
            sendDualCardStatus(event);
        }
    }

	private void placeCall(MessageRouter.MessageEvent event) {
		final Context context = event.getContext();
		String number = new String(event.getMessage().getData());
		try {
			final Intent call = new Intent(Intent.ACTION_CALL);
			// Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
			// ACTION_CALL places the call directly rather than opening the dialer: "123" becomes
			// the URI tel:123.
			call.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			call.setData(Uri.parse("tel:" + number));
			context.startActivity(call);

		} catch (ActivityNotFoundException e) {
			// If no app handles ACTION_CALL, the failure is shown as a long toast instead of
			// propagating.
			e.printStackTrace();
			Toast.makeText(context, R.string.start_activity_notfind, Toast.LENGTH_LONG).show();
		}
	}

	private void sendContactPhoto(MessageRouter.MessageEvent event) {
		final Context context = event.getContext();
		String number = new String(event.getMessage().getData());
		Bitmap bitmap = ContactManager.getInstance().getPhotoByNumber(number);
		if (bitmap != null) {
			byte[] data = BitmapUtils.toBytes(bitmap);
			if(data != null) {
                Wearable.MessageApi.sendMessage(WatchApiClient.getOrInit(context.getApplicationContext()), "default_node", "/call/contact_photo",
                        data);
            }
		}
	}

	/* 判断双卡 ,如果支持双卡判断是否弹出对话框*/
    private void sendDualCardStatus(MessageRouter.MessageEvent event) {
       // Only a value of exactly 1 counts as dual-card support; any other value sends nothing, so
       // the watch gets no reply. The empty payload of /call/is_dual_card means the path alone
       // carries the answer.
       if(1==DeviceSettings.getDualCardSupport(event.getContext())){
           Wearable.MessageApi.sendMessage(WatchApiClient.getOrInit(event.getContext().getApplicationContext()), "default_node",
                   "/call/is_dual_card", new byte[0]);
           if(!DeviceSettings.isDualCardConfigured(event.getContext())){
               // The dialog is built on the application context, so it is given the system-alert
               // window type to be shown at all. It cannot be dismissed by touching outside, and
               // it is shown on every query while dual-card settings are not configured.
               DualCardDialog dualCardDialog = new DualCardDialog(event.getContext().getApplicationContext());
               dualCardDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
               dualCardDialog.setCanceledOnTouchOutside(false);
               dualCardDialog.show();
           }
       }
    }
}
