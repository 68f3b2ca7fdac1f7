/*
 * Writes the payload to the debug log when debug logging is on. `InputStream` and `OutputHandler`
 * payloads are read fully into a String, which is returned in place of the original payload
 * because reading uses up the source. Every other payload, and every payload when debug is off, is
 * returned unchanged.
 */
package com.privomex.mule.transformers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.jms.JMSException;
import javax.jms.TextMessage;

import org.apache.commons.io.IOUtils;
import org.mule.RequestContext;
import org.mule.api.MuleMessage;
import org.mule.api.transformer.TransformerException;
import org.mule.api.transport.OutputHandler;
import org.mule.transformer.AbstractMessageAwareTransformer;
import org.mule.transport.NullPayload;

/**
 * This transformer logs the message payload at debug level. Stream and output handler
 * payloads are read into a String, which is then returned as the new payload.
 */
public class LoggingTransformer extends AbstractMessageAwareTransformer
{


    public Object transform(MuleMessage msg, String encoding) throws TransformerException
    {
        Object src=msg.getPayload();
        // With debug off nothing is read, so streams stay unread.
        if (logger.isDebugEnabled()) {

            if (src == null) {
                logger.debug("message payload is null...");
            } else {
                if (src instanceof String) {
                    logger.debug(src);
                } else if (src instanceof byte[]) {
                    // Decoded with the platform's default charset.
                    logger.debug(new String((byte[]) src));
                } else if (src instanceof InputStream) {
                    InputStream is = (InputStream)src;
					String payload = null;
					try {
						// Reads the stream to its end, which is why the String is returned rather
						// than the stream.
						payload = IOUtils.toString(is);
					} catch (IOException e) {
						logger.error("Exception:", e);
						throw new TransformerException(this, e);
					}
					logger.debug(payload);
					return payload;
                } else if(src instanceof TextMessage){

                    try {
                        logger.debug(((TextMessage)src).getText());
                    } catch (JMSException e) {
                        throw new TransformerException(this, e);
                    }
                } else if(src instanceof OutputHandler){

						OutputHandler outputHandler = (OutputHandler) src;
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						String payload = null;
						try{
							// The handler writes its content for the current event into an
							// in-memory buffer.
							outputHandler.write(RequestContext.getEvent(), out);
							// Decoded with the encoding passed to `transform`.
							payload = new String(out.toByteArray(), encoding);	
						} catch(Exception e){
							logger.error("Exception:", e);
							throw new TransformerException(this, e);
						}
						logger.debug(payload);
						return payload;
				} else {
                    // A `NullPayload` logs only its class name.
                    if(src instanceof NullPayload){

                        logger.debug(src.getClass().getName());
                    }else {
                        logger.debug("Could not convert to string: " + src.getClass().getName());
                        logger.debug(src.toString());
                    }
                }
            }
        }
        // Payloads not read into a String are returned as they came.
        return src;
    }

}
