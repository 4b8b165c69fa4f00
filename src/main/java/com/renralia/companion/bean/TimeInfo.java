/*
 * Serializable snapshot of a calendar time plus its zone offset and zone ID.
 */
package com.renralia.companion.bean;

import java.io.Serializable;

public class TimeInfo implements Serializable {
    public int year, month, day, hour, minute;
    public int zone_offset;
    public String timeZoneId;
}
