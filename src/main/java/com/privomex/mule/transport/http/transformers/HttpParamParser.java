/*
 * Splits the inbound http.request value into a path and a query map, stores them as the message
 * properties requestPath and requestParams, and returns the message. The path is the URI string
 * cut before its first '?', and the map is built from the URI's decoded query. If the value does
 * not parse as a URI, the error is logged and the message passes on with neither property set.
 */
package com.privomex.mule.transport.http.transformers;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.api.MuleMessage;
import org.mule.api.transformer.TransformerException;
import org.mule.transformer.AbstractMessageAwareTransformer;

/**
 * Parse the http.request header into path and parameters
 * and store in requestPath and requestParams accordingly.
 * 
 */
public class HttpParamParser extends AbstractMessageAwareTransformer {
	Log logger = LogFactory.getLog(this.getClass());
	public static final String REQUEST_PARAMS = "requestParams";
	public static final String REQUEST_PATH = "requestPath";

	@SuppressWarnings("unchecked")
	@Override
	public Object transform(MuleMessage msg, String encoding)
			throws TransformerException {
        try {
            URI uri= new URI(msg.getInboundProperty("http.request").toString());
            String requestPath=uri.toString();
            if (logger.isDebugEnabled()) logger.debug("transform: got http.request=" +requestPath);
            int queryStartIndex;
            // For example, "/orders?id=7&id=8" yields the path "/orders".
            if ((queryStartIndex=requestPath.indexOf('?'))>-1)
            {
                requestPath=requestPath.substring(0,queryStartIndex);
            }
           
            msg.setProperty(REQUEST_PATH, requestPath);
            // getQuery() returns null when there is no query, which getParamMap turns into an
            // empty map.
            Map<String, List<String>> paramMap = getParamMap(uri.getQuery());
            msg.setProperty(REQUEST_PARAMS, paramMap);
    		if (logger.isDebugEnabled()) logger.debug("transform: setting " + REQUEST_PATH + "=" +requestPath);
    		if (logger.isDebugEnabled()) logger.debug("transform: setting " + REQUEST_PARAMS + "=" +paramMap);            
        } catch (URISyntaxException e) {
            logger.error("Exception:",e);
            
        }

		return msg;
	}
	
	private Map<String, List<String>> getParamMap(String queryString) {
		if (queryString == null) {
			return Collections.emptyMap();
		}

		Map<String, List<String>> map = new HashMap<String, List<String>>();
		for (String param : queryString.split("&")) {
			String name = null;
			String value = null;
			// The limit of 2 keeps any later '=' in the value: "a=b=c" gives name "a" and value
			// "b=c".
			String[] splitParams = param.split("=", 2);
			if (splitParams.length > 0) name = splitParams[0];
			if (splitParams.length > 1) value = splitParams[1];
			
			// Pairs such as "flag", "x=" or "=5" are dropped, so a name never maps to a blank
			// value.
			if (StringUtils.isBlank(name) || StringUtils.isBlank(value)) {
				continue;
			}
			
			// Repeated names keep every value in query order: "id=7&id=8" maps id to [7, 8].
			if (!map.containsKey(name)) {
				List<String> list = new ArrayList<String>();
				list.add(value);
				map.put(name, list);
			} else {
				map.get(name).add(value);
			}
		}
			
		return map;
	}
}
