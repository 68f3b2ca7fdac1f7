package com.privomex.mule.extras.acegi.filters.http;

import org.mule.api.MuleEvent;
import org.mule.api.security.SecurityProviderNotFoundException;
import org.mule.api.security.UnknownAuthenticationTypeException;
import org.mule.module.spring.security.filters.http.HttpBasicAuthenticationFilter;

/**
 * HTTP Basic authentication filter that only authenticates POST requests;
 * requests with any other HTTP method pass through unauthenticated.
 * 
 */
public class HttpPostBasicAuthenticationFilter extends HttpBasicAuthenticationFilter
{
    /**
     * {@inheritDoc}
     */
    @Override
    public void authenticateInbound(MuleEvent event) throws org.mule.api.security.SecurityException, SecurityProviderNotFoundException, UnknownAuthenticationTypeException
    {
		// Only the exact, case-sensitive value "POST" triggers the inherited Basic check. A
		// missing property counts as not POST.
		Object httpMethod = event.getMessage().getInboundProperty("http.method");	
		if ("POST".equals(httpMethod))
		{
			super.authenticateInbound(event);
		}
    }
}
