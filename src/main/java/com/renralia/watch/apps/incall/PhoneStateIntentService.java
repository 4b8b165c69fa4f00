/*
 * Does the phone-side work for each call state and pushes the results to the watch as messages on
 * the "incoming" channel. Ringing looks up the caller and sends a start command, then the headset
 * state, then a photo update when one exists. Off-hook sends an accept command. Idle sends a
 * reject action and, if the ringer was silenced from the watch, restores the saved mode and ring
 * volume. Intents arrive from both CallStateListener and PhoneStateBroadcastReceiver, so the
 * static ringingActive flag drops a second ringing report.
 */
package com.renralia.watch.apps.incall;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Parcel;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.renralia.android.wearable.Wearable;
import com.renralia.companion.WatchApiClient;
import com.renralia.companion.contacts.ContactManager;
import com.renralia.wear.contacts.ContactBase;
import com.renralia.wear.contacts.ContactInfo;

public class PhoneStateIntentService extends IntentService{

	private final String TAG = "PhoneStateIntentService";

	private final String CHANNEL_INCOMING = "incoming";

	/**
	 * These strings travel in ContactInfo's display-name field and tell the watch which step of
	 * the call the accompanying data describes. ACTION_ACCEPT_CALL_OUT is never sent by this
	 * class.
	 */
	private final String ACTION_START_CALL = "start_call";
	private final String ACTION_UPDATE_CALL = "update_call";
	private final String ACTION_ACCEPT_CALL = "accept_call";
	private final String ACTION_ACCEPT_CALL_OUT = "accept_call_out";

	/**
	 * Milliseconds between restoring the ringer mode and checking the ring volume.
	 */
	private final int RING_RESTORE_DELAY = 4000;

	private Handler handler = new Handler();
	/**
	 * Static so it survives across intents; any state other than ringing clears it.
	 */
	private static boolean ringingActive = false;

	public PhoneStateIntentService() {
		super("PhoneStateIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		String state = intent.getStringExtra("state");
		Log.d(TAG, "onHandleIntent state=" + state);
		boolean isOutCall = intent.getBooleanExtra("isOutCall", false);
		String number = intent.getStringExtra("incoming_number");
		if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
			if ( ringingActive ) {
				Log.d(TAG, "There is already a ringing call now!");
				return;
			}
			ringingActive = true;
			// An empty number still marks ringing as active, but nothing is sent to the watch.
			if (!TextUtils.isEmpty(number)) {
				handleRingingCall(number);
			}
		} else {
			ringingActive = false;
			if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
				handleOutgoingCall(number, isOutCall);
			} else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
				sendRejectCallAction();
				if (InCallMessageReceiver.silentModeActive) {
					InCallMessageReceiver.silentModeActive = false;
					final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
					audioManager.setRingerMode(InCallMessageReceiver.originalRingerMode);
					// The volume is restored later, and only if it differs from the saved value,
					// so a volume that came back along with the mode is left alone.
					handler.postDelayed(new Runnable() {

						@Override
						public void run() {
							if (audioManager.getStreamVolume(AudioManager.STREAM_RING) != InCallMessageReceiver.originalVolume) {
								audioManager.setStreamVolume(AudioManager.STREAM_RING, InCallMessageReceiver.originalVolume, 0);
							}
						}
					}, RING_RESTORE_DELAY);
				}
			}
		}
	}

	// Send incoming call information
	private void handleRingingCall(String number) {
		int id = 0;
		String name = null;
		ContactBase contact = ContactManager.getInstance().findContactByNumber(number);
		if(contact != null){
			name = contact.name;
			id = contact.contactId;
		}
		// Send contact information and operation instructions
		sendContactInfo(ACTION_START_CALL, number, name, null);
		try {
			// The 500 ms pause separates the start command from the headset message; it blocks
			// only this service's worker thread.
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// Earphone status
		sendHeadsetState();
		// A contactId of 0 means no contact matched, so no photo lookup is made and no update is
		// sent.
		if (id > 0) {
			// Send name and photo info
			Bitmap icon = ContactManager.getInstance().getPhotoById(id);
			if (icon != null) {
				sendContactInfo(ACTION_UPDATE_CALL, number, name, icon);
			}
		}
	}

	@SuppressLint("Recycle")
	private void sendContactInfo(String commond, String pNum, String name, Bitmap icon){

		Log.d(TAG, "commond = "+commond);
		ContactInfo info = new ContactInfo();
		info.setDisplayName(commond);
		info.setPhoneNumber(pNum);
		info.setNickName(name);
		info.setAvatar(icon);
		Parcel parcel = Parcel.obtain();
		info.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		byte[] data = parcel.marshall();
		Wearable.MessageApi.sendMessage(WatchApiClient.getOrInit(getApplicationContext()), CHANNEL_INCOMING,
				"/incomingcall/incoming_call", data);

	}

	private void sendHeadsetState() {
		BluetoothAdapter mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		int a2dp = mBtAdapter.getProfileConnectionState(BluetoothHeadset.HEADSET);// 蓝牙耳机连接状态
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		boolean isWiredHeadsetOn = audioManager.isWiredHeadsetOn();// 有线耳机连接状态
		// Three flags of 1 or 0: index 0 is a connected Bluetooth headset, index 1 a wired
		// headset, index 2 an API level of 21 or higher.
		byte[] data = new byte[]{0,0,0};
		if (BluetoothHeadset.STATE_CONNECTED == a2dp) {
			data[0] = 1;
		}
	
		if (isWiredHeadsetOn) {
			data[1] = 1;
		}

		if (Build.VERSION.SDK_INT >= 21) {
			data[2] = 1;
		}

		Wearable.MessageApi.sendMessage(WatchApiClient.getOrInit(getApplicationContext()), CHANNEL_INCOMING, "/incomingcall/incoming_call/headset_state", data);
	}

	// Send end call operation prompt
	private void sendRejectCallAction() {
		// The single byte is the whole payload; the path alone identifies the action.
		byte[] data = new byte[]{-1};
		Log.d(TAG, "endCallerInfo ");
		Wearable.MessageApi.sendMessage(WatchApiClient.getOrInit(getApplicationContext()), CHANNEL_INCOMING,
				"/incomingcall/incoming_call/reject_call_action", data);
	}

	// Send the outgoing information
	private void handleOutgoingCall(String number,	boolean isOutCall) {
		// Only the name reaches the watch. The id and isOutCall are just logged, and the same
		// accept command is sent for every off-hook state.
		int id = 0;
		String name = null;
		ContactBase contact = ContactManager.getInstance().findContactByNumber(number);
		if(contact != null){
			name = contact.name;
			id = contact.contactId;
		}
		Log.d(TAG, "isOutCall > "+isOutCall+" name > "+name+"  id > "+id);
		sendContactInfo(ACTION_ACCEPT_CALL, number, name, null);
	}
}
