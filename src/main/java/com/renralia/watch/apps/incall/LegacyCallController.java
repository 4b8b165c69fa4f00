/*
 * Controls the current phone call on older platforms. Answering simulates a wired-headset hook
 * press through two ordered media-button broadcasts. Hanging up reaches an endCall method through
 * reflection on the TelephonyManager obtained in the constructor. endCall reports true only when
 * that reflective call itself returns true, and every failure is logged and yields false.
 */
package com.renralia.watch.apps.incall;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;

import com.android.internal.telephony.ITelephony;
import com.renralia.log.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class LegacyCallController implements InCallInterface {

    protected final String logTag = "SupportTelephonyInterface";

    private TelephonyManager telephonyManager;
    protected Context appContext;

    public LegacyCallController(Context context) {
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Only the application context is kept for the broadcasts, so the object does not hold on
        // to the context passed in.
        appContext = context.getApplicationContext();
    }

    @Override
    public void answerCall() {
        Logger.log(logTag, "answerRingingCall");
        Log.d("InCallingMessageReceiver","answerRingingCall");
        // Simulate a press of the headset button to pick up the call
        Intent buttonDown = new Intent(Intent.ACTION_MEDIA_BUTTON);
        buttonDown.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
        // The down event is sent before the up event so receivers see a complete press, and each
        // broadcast only reaches receivers holding CALL_PRIVILEGED.
        appContext.sendOrderedBroadcast(buttonDown, Manifest.permission.CALL_PRIVILEGED);
        Intent buttonUp = new Intent(Intent.ACTION_MEDIA_BUTTON);
        buttonUp.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
        appContext.sendOrderedBroadcast(buttonUp, Manifest.permission.CALL_PRIVILEGED);
    }

    @Override
    public boolean endCall() {
        Log.e(logTag, "endCall: endCall :");
        boolean ended = false;
        try{
            // getDeclaredMethod only sees methods declared on that exact class, so the lookup uses
            // the manager's runtime class name rather than the declared type.
            final Class<?> telManager = Class.forName(telephonyManager.getClass().getName());
            final Method getITel = telManager.getDeclaredMethod("getITelephony");
            getITel.setAccessible(true);
            ITelephony iTelephony = (ITelephony)getITel.invoke(telephonyManager);
            // A null result from getITelephony or a null return from endCall throws here and ends
            // in the generic catch, leaving ended false.
            ended = (Boolean) iTelephony.getClass().getMethod("endCall").invoke(iTelephony);
        }catch(ClassNotFoundException e){
            Log.e(logTag, "ClassNotFoundException Failed to end call: " + e);
        }catch(InvocationTargetException e) {
            Log.e(logTag, "InvocationTargetException Failed to end call: " + e);
        }catch(IllegalAccessException e) {
            Log.e(logTag, "IllegalAccessException Failed to end call: " + e);
        }catch (NoSuchMethodException e) {
            Log.e(logTag, "NoSuchMethodException Failed to end call: " + e);

            // This fallback runs when getITelephony is missing and looks for an endCall declared
            // directly on the manager's class. Its return value is not read, so ended stays false
            // on this path.
            final String methodName = "endCall";
            final String fullClass = telephonyManager.getClass().getName();
            try {
                final Class<?> telephonyService = Class.forName(fullClass);
                final Method meth = telephonyService.getDeclaredMethod(methodName);
                meth.setAccessible(true);
                meth.invoke(telephonyManager);
            } catch (final Exception forget) {
                Log.e(logTag, "Failed to end call: " + forget);
            }
        }catch(Exception e){
            Log.e(logTag, "Exception Failed to end call: " + e);
        }
        Log.d(logTag, "endCall flag = " + ended);
        return ended;
    }
}
