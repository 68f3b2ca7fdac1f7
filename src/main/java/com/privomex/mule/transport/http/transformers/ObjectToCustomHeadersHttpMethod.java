package com.privomex.mule.transport.http.transformers;

import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.httpclient.HttpMethod;
import org.mule.api.MuleMessage;
import org.mule.transport.http.HttpConstants;
import org.mule.transport.http.transformers.ObjectToHttpClientMethodRequest;

/**
 * It is the same as ObjectToHttpClientMethodRequest except that it also check for
 * headers under the property CUSTOM_HEADERS and adds all of them to the request.
 * <p/>
 * If a header under CUSTOM_HEADERS starts with MULE_ its name is prefixed with X-.
 * 
 * 
 */
public class ObjectToCustomHeadersHttpMethod extends ObjectToHttpClientMethodRequest {
	public final static String CUSTOM_HEADERS_PROPERTY = "CUSTOM_HEADERS";
	
   
	protected void setHeaders(HttpMethod httpMethod, MuleMessage msg)
    {
        String headerValue;
        for (Iterator<String> itr = msg.getPropertyNames().iterator(); itr.hasNext();)
        {
            String headerName = itr.next();
            // Only standard request header names are copied from the message properties; other
            // properties are not sent as headers, and are not read as Strings.
            if (HttpConstants.REQUEST_HEADER_NAMES.get(headerName) != null)
            {
                headerValue = msg.getStringProperty(headerName, null);
                if (headerName.startsWith(HttpConstants.HEADER_CONTENT_LENGTH))
                {
                    // Only add the Content-Length if it hasn't already been set
                    if (httpMethod.getResponseHeader(HttpConstants.HEADER_CONTENT_LENGTH) == null)
                    {
                        if (logger.isDebugEnabled())
                        {
                            logger.debug("adding header to httpMethod: " + headerName + " "
                                + headerValue);
                        }
                        httpMethod.addRequestHeader(headerName, headerValue);
                    }
                }
                else
                {
                    if (logger.isDebugEnabled())
                    {
                        logger.debug("adding header to httpMethod: " + headerName + " "
                            + headerValue);
                    }
                    httpMethod.addRequestHeader(headerName, headerValue);
                }
            }
            // The CUSTOM_HEADERS property is never sent itself; its map entries are added as
            // separate headers. A value of any other type is ignored.
            if (CUSTOM_HEADERS_PROPERTY.equals(headerName)) {
            	Object obj = msg.getProperty(CUSTOM_HEADERS_PROPERTY);
            	if (obj instanceof Map) {
            		Map customHeaders = (Map)obj;
            		for (Iterator<String> it=customHeaders.keySet().iterator(); it.hasNext(); ) {
            			// Keys are cast to String, so a map with non-String keys fails with a
            			// ClassCastException.
            			String key = it.next();
            			String headerKey = key;
            			// For example, "MULE_CORRELATION_ID" is sent as "X-MULE_CORRELATION_ID".
            			if (key.startsWith("MULE_")) headerKey = "X-" + key;
                        httpMethod.addRequestHeader(headerKey, MapUtils.getString(customHeaders, key));
            		}
            	}
            }
        }
        //Stream payloads are sent as multipart/related
        if (msg.getPayload() instanceof InputStream)
        {
            httpMethod.addRequestHeader(HttpConstants.HEADER_CONTENT_TYPE, "multipart/related");
        }
    }	
}
