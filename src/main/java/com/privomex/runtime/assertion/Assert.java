package com.privomex.runtime.assertion;

import org.apache.commons.lang.StringUtils;

/**
 * Static checks on required parameters.
 *
 * <p>Each check throws an {@link AssertionException} if the parameter is null or blank.</p>
 */
public class Assert {

	public static void assertNotBlank(String string, String message) {
		// Blank covers null, empty and whitespace-only strings, so "  " fails as well.
		if (StringUtils.isBlank(string)) {
			throw new AssertionException(message);
		}
	}

	public static void assertNotBlank(String string) {
		assertNotBlank(string, "Required parameter must not be blank");
	}

	/**
	 * This only tests for null; an empty string or collection passes.
	 */
	public static void assertNotNull(Object o) {
		assertNotNull(o, "Required parameter must not be null");
	}

	public static void assertNotNull(Object o, String message) {
		if (o == null) {
			throw new AssertionException(message);
		}
	}
}
