/*
 * JSON request from the watch whose ssid is displayed and echoed back.
 */
package com.renralia.companion.taxi;

import java.io.Serializable;

public class PhoneNumRequest implements Serializable {

	public String ssid;
}
