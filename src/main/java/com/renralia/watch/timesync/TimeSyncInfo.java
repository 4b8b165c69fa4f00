/*
 * Only public fields and no logic, so JSON mapping reads and writes them directly.
 */
package com.renralia.watch.timesync;

/**
 * The phone's time settings sent to the watch as JSON on "/datetime/time_changed".
 */
public class TimeSyncInfo {

    public long timeMillis;
    public String timeZone;
    public boolean is24Hour;
}
