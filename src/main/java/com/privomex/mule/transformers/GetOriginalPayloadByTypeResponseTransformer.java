package com.privomex.mule.transformers;

import org.mule.RequestContext;
import org.mule.api.MuleMessage;
import org.mule.api.transformer.TransformerException;
import org.mule.transformer.AbstractMessageAwareTransformer;

/**
 * Returns the original payload of the current event when it is an instance of this transformer's return class.
 */
public class GetOriginalPayloadByTypeResponseTransformer  extends AbstractMessageAwareTransformer  {

	public GetOriginalPayloadByTypeResponseTransformer()
	{
        //Add Object as the base source type so any POJO type is accepted.
		registerSourceType(Object.class);
	}

	/**
	 * Overridden because the attribute <code>returnClass</code> of the Transformer should be the value of the original payloads class.
	 * @param aClass
	 * @param exactType should be used in judging if the transformer supports the input object. This
	 *                  should be used where there are objects with similar type structures, e.g. large
	 *                  numbers of primitive types are used in routing.
	 * @return
	 */
	@Override
	public boolean isSourceTypeSupported(Class aClass, boolean exactType) {
		// Support is decided by the original payload of the current event, not by aClass. This
		// needs RequestContext to hold an event and a return class to be set.
		return getReturnClass().isInstance(RequestContext.getEvent().getMessage().getOriginalPayload());
	}

	@Override
	public Object transform(MuleMessage message, String outputEncoding) throws TransformerException 
	{
		// Ignores the given message and returns the payload the current event started with.
		return RequestContext.getEvent().getMessage().getOriginalPayload();
	}




}
