package com.renralia.companion;

import java.io.Serializable;

/**
 * The charge fraction is level over scale, e.g. 45 of 100 is 45%.
 */
public class PhoneBatteryInfo implements Serializable{
	/**
	 * battery level
	 */
	public int level;
	
	/**
	 * battery max level
	 */
	public int scale;
}
