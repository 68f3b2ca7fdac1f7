/*
 * When the payload is a `NullPayload`, it is swapped for the current event's original payload and
 * the exception payload is cleared. Any other payload is returned unchanged.
 */
package com.privomex.mule.transformers;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.RequestContext;
import org.mule.api.MuleMessage;
import org.mule.api.transformer.TransformerException;
import org.mule.transformer.AbstractMessageAwareTransformer;
import org.mule.transport.NullPayload;

/**
 * Replaces a NullPayload with the original payload of the current event and clears the exception payload.
 */
public class NullPayloadToOriginalPayloadTransformer extends AbstractMessageAwareTransformer  {
    private static final Log log = LogFactory.getLog(NullPayloadToOriginalPayloadTransformer.class);

    @Override
    public Object transform(MuleMessage message, String encoding) throws TransformerException
    {
        Object payload = message.getPayload();

        if(payload instanceof NullPayload){

            Object oriPayload = RequestContext.getEvent().getMessage().getOriginalPayload();

            // The exception message is logged even when no swap follows.
            if(log.isWarnEnabled() && message.getExceptionPayload() != null){
                log.warn(message.getExceptionPayload().getMessage());
            }

            // If the original payload is also null or a `NullPayload`, the `NullPayload` is
            // returned and the exception payload is kept.
            if(oriPayload != null && !(oriPayload instanceof NullPayload)){
                payload=oriPayload;
                message.setExceptionPayload(null);
            }
        }

        return payload;
    }

}
