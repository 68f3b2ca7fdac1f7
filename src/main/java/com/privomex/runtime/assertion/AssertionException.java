package com.privomex.runtime.assertion;

/**
 * Thrown by {@link Assert} when a required parameter is missing.
 */
public class AssertionException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Unchecked, so callers of Assert need no throws clause.
	 */
	public AssertionException(String message) {
		super(message);
	}
}
