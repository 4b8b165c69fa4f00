/*
 * Serializable holder for a single flag that switches the find-phone feature on or off.
 */
package com.renralia.companion;

import java.io.Serializable;

public class FindPhoneParamInfo implements Serializable{
	/**
	 * find phone on/off
	 */
	public boolean mFindPhoneOn;
}
