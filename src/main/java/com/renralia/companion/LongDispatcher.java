/*
 * Turns a string into a long and passes it to one registered listener, held by a lazily created
 * shared instance.
 */
package com.renralia.companion;

import android.text.TextUtils;

public class LongDispatcher {
    private static LongDispatcher instance = null;
    private LongListener listener;

    public static LongDispatcher getInstance(){
        if (instance==null){
            instance=new LongDispatcher();
        }
        return instance;
    }
    private LongDispatcher(){
    }
    public void setListener(LongListener longListener){
        listener=longListener;
    }
    public void dispatchLongValue(String stringLong){
        // Stays -1 when parsing fails: "42" reaches the listener as 42, while "abc" reaches it as
        // -1.
        long longValue=-1;
        try{longValue = Long.parseLong(stringLong);}catch(NumberFormatException nfe){}
        // Null or empty input is dropped without calling the listener. Long.parseLong(null) throws
        // NumberFormatException, which the line above swallows.
        if (!TextUtils.isEmpty(stringLong))
            listener.onLongValue(longValue);
    }
    public interface LongListener{
        public void onLongValue(long longValue);
    }
}
