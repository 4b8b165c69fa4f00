/*
 * Serializable holder for an ssid, a result string and the cancel and final flags.
 */
package com.renralia.companion.taxi;

import java.io.Serializable;

public class TaxiResponse implements Serializable {
	public String ssid;
	public String result; //返回结果
	public boolean isCancel;
	public boolean isFinal;
}
