package com.privomex.mule.transport.jms.transformers;

import org.mule.RequestContext;
import org.mule.api.MuleEventContext;
import org.mule.api.MuleMessage;
import org.mule.api.transformer.TransformerException;
import org.mule.api.transport.PropertyScope;
import org.mule.transformer.AbstractTransformer;

/**
 * Copies the JMS correlation ID of the current event message, or its JMS message ID when no correlation ID
 * is present, into the Mule correlation ID. The payload is returned unchanged.
 */
public class SaveJmsCorrelIdTransformer extends AbstractTransformer {

    public SaveJmsCorrelIdTransformer() {
        // Accept any object
        registerSourceType(Object.class);
    }

    @Override
    public Object doTransform(Object src, String encoding) throws TransformerException {
        try {
            // Retrieve the current event context
        	MuleEventContext context = RequestContext.getEventContext();
            // The IDs come from the current event, not from src, so this fails without an active
            // event.
            if (context == null) {
                throw new TransformerException(this, new NullPointerException("Event context is null."));
            }

            // Retrieve the {@link MuleMessage} from the event context
            MuleMessage eventMsg = context.getMessage();
            
            // Retrieve the correlation ID parameters
            Object jmsCorrelationId = eventMsg.getInboundProperty("JMSCorrelationID");
            Object jmsMessageId = eventMsg.getInboundProperty("JMSMessageID");
            
            if (logger.isDebugEnabled()) {
            	logger.debug("JMS CorrID is " + jmsCorrelationId);
            	logger.debug("JMS MsgID is " + jmsMessageId);
            }

            // A message without a correlation ID is correlated by its own message ID, so a reply
            // can be matched to the request. If both are missing the Mule correlation ID is left
            // as it was.
            if (jmsCorrelationId == null) {
            	jmsCorrelationId = jmsMessageId;
            }
            if (jmsCorrelationId != null) {
            	// The value is stored as a String, which is the form RestoreJmsCorrelIdTransformer
            	// later copies back; the session keeps it across calls to other services.
            	eventMsg.setProperty("MULE_CORRELATION_ID", jmsCorrelationId.toString(), PropertyScope.SESSION);
            }
        }
        catch (Exception ex) {
            throw new TransformerException(this, ex);
        }

		return src;
    }    
}
