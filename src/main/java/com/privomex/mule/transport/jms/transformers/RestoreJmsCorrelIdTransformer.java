package com.privomex.mule.transport.jms.transformers;

import org.mule.RequestContext;
import org.mule.api.MuleEventContext;
import org.mule.api.MuleMessage;
import org.mule.api.transformer.TransformerException;
import org.mule.api.transport.PropertyScope;
import org.mule.transformer.AbstractTransformer;

/**
 * Sets the JMS correlation ID of the current event message, falling back to the Mule correlation ID
 * when no JMS correlation ID is present. The payload is returned unchanged.
 */
public class RestoreJmsCorrelIdTransformer extends AbstractTransformer {

    public RestoreJmsCorrelIdTransformer() {
        // Accept any object
        registerSourceType(Object.class);
    }

    @Override
    public Object doTransform(Object src, String encoding) throws TransformerException {
        try {
            // Retrieve the current event context
        	MuleEventContext context = RequestContext.getEventContext();
            // This reads the correlation IDs from the current event rather than from src, so
            // without an active event there is nothing to restore.
            if (context == null) {
                throw new TransformerException(this, new NullPointerException("Event context is null."));
            }

            // Retrieve the {@link MuleMessage} from the event context
            MuleMessage eventMsg = context.getMessage();
            
            // Retrieve the correlation ID parameters which were saved
            Object muleCorrelationId = eventMsg.getProperty("MULE_CORRELATION_ID", PropertyScope.SESSION);
            Object jmsCorrelationId = eventMsg.getProperty("JMSCorrelationID");
            
            if (logger.isDebugEnabled()) {
            	logger.debug("JMS CorrID is " + jmsCorrelationId);
            	logger.debug("Mule CorrID is " + muleCorrelationId);
            }

            // The Mule correlation ID is the fallback, normally the value
            // SaveJmsCorrelIdTransformer stored earlier in the flow. If both are null the message
            // is left unchanged.
            if (jmsCorrelationId == null) {
            	jmsCorrelationId = muleCorrelationId;
            }
            if (jmsCorrelationId != null) {
            	// The value is stored as a String whatever type it was read as, in the inbound scope
            	// that the JMS reply takes its correlation id from.
            	eventMsg.setProperty("JMSCorrelationID", jmsCorrelationId.toString(), PropertyScope.INBOUND);
            }
        }
        catch (Exception ex) {
            // Any failure, including the one thrown above, is wrapped so callers only see
            // TransformerException.
            throw new TransformerException(this, ex);
        }

		return src;
    }    
}
