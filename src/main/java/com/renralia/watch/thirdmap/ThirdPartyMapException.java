package com.renralia.watch.thirdmap;

/**
 * Checked exception from MapIntentHelper when the package name matches none of the four supported
 * map apps.
 */
public class ThirdPartyMapException extends Exception {
	public ThirdPartyMapException() {

	}

	/**
	 * Create new instance.
	 * 
	 * @param message
	 *            Exception reason/reference
	 * @param cause
	 *            Exception cause
	 */
	public ThirdPartyMapException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Create new instance.
	 * 
	 * @param message
	 *            Exception reason/reference
	 */
	public ThirdPartyMapException(String message) {
		super(message);
	}

	/**
	 * Create new instance.
	 * 
	 * @param cause
	 *            Exception cause
	 */
	public ThirdPartyMapException(Throwable cause) {
		super(cause);
	}

}
