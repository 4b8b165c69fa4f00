/*
 * An unchecked RuntimeException with the same four constructors, each forwarding to the
 * superclass, so methods can throw it without declaring it.
 */
package com.renralia.android.common;

public class UnsupportedException extends RuntimeException {
	
	private static final long serialVersionUID = -7716443555114197404L;
	
	public UnsupportedException() {
		super();
	}
	
	public UnsupportedException(String detailMessage) {
		super(detailMessage);
	}
	
	public UnsupportedException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
	
	public UnsupportedException(Throwable throwable) {
		super(throwable);
	}

}
