package com.privomex.mule.transformers;

import org.mule.api.MuleMessage;
import org.mule.api.transformer.TransformerException;
import org.mule.transformer.AbstractMessageAwareTransformer;

/**
 * Base transformer that stores the recipient list returned by {@link #getUrl(MuleMessage)}
 * in the message's "recipients" property and returns the message itself.
 */
public abstract class StaticRecipientListTransformer extends AbstractMessageAwareTransformer
{


	protected abstract String getUrl(MuleMessage message) throws TransformerException;
	
	@Override
	public Object transform(MuleMessage message, String outputEncoding) throws TransformerException 
	{
			String url = getUrl(message);
			// Overwrites any existing "recipients" property. The message itself is returned, not
			// the URL.
			message.setStringProperty("recipients", url);
			return message;
	}


}
