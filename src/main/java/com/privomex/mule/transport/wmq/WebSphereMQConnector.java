package com.privomex.mule.transport.wmq;

import javax.jms.ConnectionFactory;
import javax.naming.NamingException;

import org.mule.api.MuleContext;
import org.mule.api.lifecycle.InitialisationException;

/**
 * WebSphere MQ connector that uses the configured connection factory as is.
 */
public class WebSphereMQConnector extends com.mulesoft.mule.transport.wmq.WebSphereMQConnector {

    public WebSphereMQConnector(MuleContext context) {
        super(context);
    }

    /**
	 * Returns the configured connection factory instead of creating a new one.
	 */
    @Override
    protected ConnectionFactory createConnectionFactory() throws InitialisationException, NamingException {
    	// This returns the connection factory that was set on the connector, so one must be
    	// configured before initialisation or the connector has none to use.
    	return getConnectionFactory();
    }
}
