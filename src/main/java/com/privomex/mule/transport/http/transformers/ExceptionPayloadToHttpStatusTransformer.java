/*
 * Sets the outbound http.status property from the message's exception payload and returns the same
 * message. An UnauthorisedException gives 401, any other exception gives 500, and a missing
 * payload or one holding no exception leaves 200.
 */
package com.privomex.mule.transport.http.transformers;

import org.mule.api.ExceptionPayload;
import org.mule.api.MuleMessage;
import org.mule.api.security.UnauthorisedException;
import org.mule.api.transformer.TransformerException;
import org.mule.transformer.AbstractMessageAwareTransformer;
import org.mule.transport.http.HttpConstants;

public class ExceptionPayloadToHttpStatusTransformer extends AbstractMessageAwareTransformer {
	
	public Object transform(MuleMessage message, String encoding) throws TransformerException {
		ExceptionPayload pay = message.getExceptionPayload();
		int httpStatus = HttpConstants.SC_OK;
		
		if ( null != pay && null != pay.getException()) {
			if (logger.isDebugEnabled()) {
				logger.debug("ExceptionPayload: ", pay.getException());
				if (null != pay.getRootException()) {
					logger.debug("ExceptionPayload RootException:", pay.getRootException());
				}					
			}
			// Default is 500
			if ( pay.getException() instanceof UnauthorisedException) {
				httpStatus = HttpConstants.SC_UNAUTHORIZED;
			} else {
				httpStatus = HttpConstants.SC_INTERNAL_SERVER_ERROR;
			}	
		}
		// Written on every call, so a message without an exception is marked 200.
		message.setOutboundProperty("http.status",httpStatus);
		
		return message;
		
	}
	
}
