/*
 * Checked exception that carries an integer error code, set at construction and read back through
 * getErrorCode.
 */
package com.norrato.cribbage;

public class ErrorCodeException extends Exception {
	private static final long serialVersionUID = 1L;
	private int errorCode = 0;
	public ErrorCodeException(int errorCode) {
		this.errorCode = errorCode;
	}
	
	public int getErrorCode() {
		return this.errorCode;
	}
	
}
