/*
 * A checked exception offering the four standard Exception constructors, each passing its
 * arguments unchanged to the superclass, so callers must catch or declare it.
 */
package com.renralia.android.common;

public class NoAvailableServiceException extends Exception {
	
	private static final long serialVersionUID = -1349244967440988506L;
	
	public NoAvailableServiceException() {
		super();
	}
	
	public NoAvailableServiceException(String detailMessage) {
		super(detailMessage);
	}
	
	public NoAvailableServiceException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
	
	public NoAvailableServiceException(Throwable throwable) {
		super(throwable);
	}

}
