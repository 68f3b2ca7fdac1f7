package com.privomex.example;

import com.privomex.mule.transformers.AbstractExceptionToErrorResponseTransformer;

import org.mule.api.MuleMessage;

/**
 * The smallest error response: the text "ERROR: " and the root error's message.
 */
public class ErrorTextResponseTransformer extends AbstractExceptionToErrorResponseTransformer {

	/**
	 * A null exception message gives the text "ERROR: null", because string concatenation writes
	 * null that way.
	 */
	@Override
	protected Object createErrorResponse(MuleMessage message, Throwable ex) {
		return "ERROR: " + ex.getMessage();
	}
}
