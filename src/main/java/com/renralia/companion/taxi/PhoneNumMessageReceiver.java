/*
 * Handles watch messages about phone-number entry. A get_phone message opens a voice confirmation
 * dialog, and confirming it launches the PhoneNumInputDialog activity with the message text. A
 * cancel message is passed to every registered CancelListener. The listeners sit in a static list
 * shared by all instances, so a registration stays in place whichever receiver gets the cancel.
 */
package com.renralia.companion.taxi;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.renralia.watch.MessageListener;
import com.renralia.watch.common.WatchHelper;
import com.renralia.watch.MessageRouter.MessageEvent;
import com.renralia.watch.support.VoiceDialogHelper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 手机号消息接收者
 */

public class PhoneNumMessageReceiver implements MessageListener {
    /**
     * A copy-on-write list lets listeners add or remove themselves while onMessageReceived
     * iterates, without a ConcurrentModificationException.
     */
    private static List<CancelListener> listeners = new CopyOnWriteArrayList<CancelListener>();
	public PhoneNumMessageReceiver(){

	}
	
	@Override
	public void onMessageReceived(MessageEvent e) {
		String path=e.getMessage().getPath();
        Log.d("jdoe", "PhoneNumMessageReceiver receiveMessage path = " + path);
        if ("/phonenum/get_phone".equals(path)) {
        	// New requests are ignored while the input dialog reports it is showing, so repeated
        	// get_phone messages do not open a second dialog.
        	if(!PhoneNumInputDialog.isDialogShowing){
        		// The payload bytes are decoded with the default charset and passed on unchanged
        		// as the "request" extra.
        		String request = new String(e.getMessage().getData());
        		showPhoneNumDialog(e.getContext(), request, true);
        	}
        	
        } else if("/phonenum/cancel".equals(path)){
        	if (listeners != null && listeners.size() > 0) {
                for (CancelListener listener : listeners) {
                	listener.onCancel();
                }
            }
        }
    }
	
	/**
	 * The activity is launched only after the user confirms the voice helper's dialog.
	 */
	private void showPhoneNumDialog(final Context context, final String request, final boolean showing){
        // The activity starts only from onConfirm; cancelling just dismisses the helper dialog.
        WatchHelper.prepareForIntent(context);
        final VoiceDialogHelper helper = new VoiceDialogHelper(context);
        helper.show(new VoiceDialogHelper.Callback() {
            @Override
            public void onConfirm() {
                Intent intent = new Intent(context, PhoneNumInputDialog.class);
                intent.putExtra("request", request);
                intent.putExtra("showing", showing);
                // NEW_TASK is needed because the message context need not be an Activity, and
                // Android requires the flag when a non-Activity context starts an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }

            @Override
            public void onCancel() {
                helper.dismiss();
            }
        });
	}
	
	 public static void addListener(CancelListener listener) {
        // The contains check keeps each listener registered at most once, so it gets exactly one
        // onCancel per cancel message.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }
	 
	 public static void removeListener(CancelListener listener) {
	        if (listeners.contains(listener)) {
	            listeners.remove(listener);
	        }
	    }
    
    /**
     * Implemented by components that must react when the watch sends /phonenum/cancel.
     */
    public interface CancelListener {
    	void onCancel();
    }
	    
    
}
