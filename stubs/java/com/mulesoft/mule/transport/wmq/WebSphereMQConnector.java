/*
 * Stand-in for the enterprise WebSphere MQ connector, which no registry serves. A plain JMS
 * connector with the members that com.privomex.mule.transport.wmq.WebSphereMQConnector uses; it
 * talks to whatever JMS connection factory it is given.
 */
package com.mulesoft.mule.transport.wmq;

import org.mule.api.MuleContext;
import org.mule.transport.jms.JmsConnector;

public class WebSphereMQConnector extends JmsConnector
{
    public WebSphereMQConnector(MuleContext context)
    {
        super(context);
    }
}
