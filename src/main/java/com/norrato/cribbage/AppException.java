/*
 * Declares a checked exception that carries no message, cause or extra data.
 */
package com.norrato.cribbage;

public class AppException extends Exception {
	private static final long serialVersionUID = 1L;

	public AppException() {
		super();
	}
}
