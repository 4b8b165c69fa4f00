/*
 * Checked exception that carries only a message string.
 */
package com.renralia.android.semantic;

public class SemanticException extends Exception {

	public SemanticException(String message) {
		super(message);
	}
}
