package com.privomex.mule.transformers;

import org.mule.api.MessagingException;
import org.mule.api.MuleMessage;
import org.mule.api.transformer.TransformerException;
import org.mule.message.ExceptionMessage;
import org.mule.transformer.AbstractMessageAwareTransformer;

/**
 * Base transformer for <code>ExceptionMessage</code> payloads. It unwraps the root error from
 * <code>MessagingException</code> wrappers and lets the subclass build an error response (e.g. a JAXB,
 * JSON or other custom POJO). If a response is built, the Mule message's exception payload is cleared
 * and the payload is replaced by the response.
 */
public abstract class AbstractExceptionToErrorResponseTransformer extends AbstractMessageAwareTransformer
{
	private String errorMessage = null;
	private int errorCode = 0;
	
	protected AbstractExceptionToErrorResponseTransformer()
	{
        // Object return class, because subclasses may build any kind of response object.
        setReturnClass(Object.class);
		registerSourceType(ExceptionMessage.class);
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	/**
	 * Transforms an exception payload into an error response.
	 * @param message
	 * @param outputEncoding
	 * @return the error response, or the original payload when no root error is found
	 * @throws org.mule.api.transformer.TransformerException
	 */
	@Override
	public Object transform(MuleMessage message, String outputEncoding) throws TransformerException {
		Object payload = message.getPayload();
		// The cast assumes the payload is an ExceptionMessage, the only registered source type;
		// any other payload throws ClassCastException.
		ExceptionMessage exMsg = (ExceptionMessage) payload;

        Throwable ex = exMsg.getException();
        // Unwraps MessagingException layers down to the root error; the identity check stops at an
        // exception that is its own cause.
        while(ex instanceof MessagingException && ex != ex.getCause()){
            ex = ex.getCause();
        }

        // Reached when the exception is null or the chain ends in a MessagingException without a
        // cause; the payload is then returned unchanged.
        if(ex == null){
            return payload;
        }

		Object errorResp = createErrorResponse(message, ex);

		if(errorResp != null) // has error content, replace the payload with it
		{
			message.setExceptionPayload(null); // no exception any more
			message.setPayload(errorResp);
		}
		// Returns null when the subclass builds no response; the exception payload is then left in
		// place.
		return errorResp;
	}

	protected abstract Object createErrorResponse(MuleMessage message, Throwable ex);
	
	
}
