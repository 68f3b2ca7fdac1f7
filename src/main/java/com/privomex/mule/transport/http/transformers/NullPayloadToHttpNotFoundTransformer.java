package com.privomex.mule.transport.http.transformers;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.api.MuleMessage;
import org.mule.api.transformer.TransformerException;
import org.mule.transformer.AbstractMessageAwareTransformer;
import org.mule.transport.NullPayload;
import org.mule.transport.http.HttpConstants;

/**
 * If the object is a NullPayload then it will set the outgoing http.status=404
 * Otherwise, it will simple pass-through the object.
 * 
 */
public class NullPayloadToHttpNotFoundTransformer  extends AbstractMessageAwareTransformer {
	private static final Log log = LogFactory.getLog(NullPayloadToHttpNotFoundTransformer.class);
	
	@Override
	public Object transform(MuleMessage msg, String encoding) throws TransformerException {
		Object src = msg.getPayload();
		
		// Calls getClass on the payload, so a null payload fails here; a Mule message holds a
		// NullPayload instead of null.
		if (log.isDebugEnabled()) log.debug("transform: got a " + src.getClass().getName());
		if (src instanceof NullPayload) {
			msg.setProperty("http.status",HttpConstants.SC_NOT_FOUND);
		}
		// Returns the payload, not the message, so the status is carried only as a property on
		// msg.
		return src;
	}
}
