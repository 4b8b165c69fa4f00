/*
 * Turns each incoming SMS broadcast into listener callbacks. onReceive reads the raw PDUs from the
 * intent extras and builds an SmsMessage from each one. It then passes that message's body and
 * sender address to the listener registered through setListener. createFilter supplies the
 * matching IntentFilter for whoever registers the receiver. Without a listener, messages are still
 * parsed but go nowhere.
 */
package com.renralia.companion.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.renralia.log.Logger;

public class SmsReceiver extends BroadcastReceiver {

	/**
	 * Holds a single listener; a later setListener call replaces the earlier one.
	 */
	private SmsListener listener ;
	
    @Override
    public void onReceive(Context context, Intent intent) {
    	try {
    		//判断是否是短信广播  
	        if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {
	            //获取短信对象  
	            Bundle bundle = intent.getExtras();  
	            // The "pdus" extra holds one byte array per message part, and the loop below
	            // reports each part as its own callback.
	            Object[] pdus = (Object[]) bundle.get("pdus");  
	            SmsMessage[] msgs = new SmsMessage[pdus.length];  
	            //获取短信内容  
	            for (int i = 0; i < pdus.length; i++) {  
	                byte[] pdu = (byte[]) pdus[i];  
	                msgs[i] = SmsMessage.createFromPdu(pdu);  
	                String content = msgs[i].getDisplayMessageBody();//短信内容 
	                String mobile = msgs[i].getDisplayOriginatingAddress();//短信发送者号码  
	                if( listener != null )
	                	listener.onSmsReceived(content , mobile);
	            }//end for.
	        }//end if.
        } catch (Exception e) {
            // Any failure is logged and swallowed, so a bad broadcast never reaches the listener.
            // This covers a null action, missing extras or an unparsable PDU.
            Logger.error("SmsReceiver", "Fail to deal the message", e);
        }
    }

    /**
     * 设置广播监听器，没设置监听器不会起作用
     */
    public void setListener( SmsListener listener ){
    	this.listener = listener ;
    }

    /**
     * 创建过滤器，根据需要自行注册广播此广播
     */
    public static IntentFilter createFilter(){
    	IntentFilter intentFilter = new IntentFilter(); 
		intentFilter.addAction("android.provider.Telephony.SMS_RECEIVED");  
		return intentFilter ;
    }
    
    public interface SmsListener{
    	
    	public void onSmsReceived( String content , String mobile );
    	
    }
    
}
