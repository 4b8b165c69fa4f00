/*
 * Serializable battery readings for the watch: level against scale, plug and charge status,
 * temperature, voltage and technology.
 */
package com.renralia.companion.bean;

import java.io.Serializable;

public class WatchBatteryInfo implements Serializable {
    public int scale;
    public int level;
    public int plugged;
    public int status;
    public int temperature;
    public int voltage;
    public String technology;
}
