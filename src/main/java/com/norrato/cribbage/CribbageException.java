/*
 * Checked exception type for this package, carrying no extra state.
 */
package com.norrato.cribbage;

public class CribbageException extends Exception
{
	private static final long serialVersionUID = 1L;
}
