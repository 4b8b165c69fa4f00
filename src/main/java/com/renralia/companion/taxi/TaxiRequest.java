/*
 * Serializable holder for an ssid and a phone string.
 */
package com.renralia.companion.taxi;

import java.io.Serializable;

public class TaxiRequest implements Serializable {

	public String ssid;
	public String phone;
}
