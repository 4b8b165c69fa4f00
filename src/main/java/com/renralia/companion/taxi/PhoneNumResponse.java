/*
 * JSON reply to the watch: interim or final number, or cancel.
 */
package com.renralia.companion.taxi;

import java.io.Serializable;

public class PhoneNumResponse implements Serializable {

	public String ssid;
	public String phoneNum;

	public boolean isCancel;

	public boolean isFinal;
}
