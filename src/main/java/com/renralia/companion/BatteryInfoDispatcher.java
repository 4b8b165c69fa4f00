/*
 * Relays watch battery readings from callers of notifyBatteryInfo to one registered listener,
 * through a single lazily created shared instance. setListener must run before the first
 * notification, because notifyBatteryInfo calls the listener without a null check.
 */
package com.renralia.companion;

import com.renralia.companion.bean.WatchBatteryInfo;

public class BatteryInfoDispatcher {
    private static BatteryInfoDispatcher instance = null;
    /**
     * Holds at most one listener; each setListener call replaces the previous one.
     */
    private BatteryInfoListener listener;

    public static BatteryInfoDispatcher getInstance(){
        if (instance==null){
            instance=new BatteryInfoDispatcher();
        }
        return instance;
    }
    private BatteryInfoDispatcher(){
    }
    public void setListener(BatteryInfoListener batteryInfoListener){
        listener=batteryInfoListener;
    }
    public void notifyBatteryInfo(WatchBatteryInfo watchBatteryInfo){
        listener.onBatteryInfo(watchBatteryInfo);
    }
    public interface BatteryInfoListener{
        public void onBatteryInfo(WatchBatteryInfo watchBatteryInfo);
    }
}
