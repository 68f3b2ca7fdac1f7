package com.privomex.mule.transport.http.components;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.mule.DefaultMuleMessage;
import org.mule.RequestContext;
import org.mule.api.MuleEvent;
import org.mule.api.MuleEventContext;
import org.mule.api.MuleMessage;
import org.mule.config.i18n.CoreMessages;
import org.mule.transport.NullPayload;
import org.mule.transport.http.components.RestServiceException;

/**
 * REST service component that builds the request url or form body from the
 * required, optional and payload parameters and sends it to the service url.
 * A required parameter whose expression evaluates to null causes an
 * IllegalArgumentException.
 */
public class RestServiceWrapper extends org.mule.transport.http.components.RestServiceWrapper {
	public static final String CONTENT_TYPE = "Content-Type";
	private boolean throwExceptionOnHttpError = true;
	private boolean postMessagePayload;
	
    public Object doInvoke(MuleEvent event) throws Exception
    {
        Object request = event.getMessage().getPayload();
        String tempUrl = this.getServiceUrl();

        //Check if we need to evaluate the url
        if (this.muleContext.getExpressionManager().isValidExpression(this.getServiceUrl()))
        {
            tempUrl = this.muleContext.getExpressionManager().parse(this.getServiceUrl(), event.getMessage(), true);
        }
        //The parsed REST url - will be set on the endpoint
        StringBuffer urlBuffer = new StringBuffer(tempUrl);
        Object requestBody;
        StringBuffer requestBodyBuffer;

        //Evaluate each param in to url string
        if ("GET".equalsIgnoreCase(this.getHttpMethod()))
        {
            // GET sends no body, so both required and optional parameters are appended to the url.
            requestBody = NullPayload.getInstance();
            setRESTParams(urlBuffer, event.getMessage(), request, this.getRequiredParams(), false, null);
            setRESTParams(urlBuffer, event.getMessage(), request, this.getOptionalParams(), true, null);
        }
        else
        {
            requestBodyBuffer = new StringBuffer();
            // Every non-GET request is marked as form-encoded, even when the raw message payload
            // is posted.
            event.getMessage().setProperty(CONTENT_TYPE, "application/x-www-form-urlencoded");

            if (!postMessagePayload)
            {
                // Required parameters go first so that a missing required value fails before any
                // optional ones are added.
                setRESTParams(urlBuffer, event.getMessage(), request, this.getRequiredParams(), false, requestBodyBuffer);
                setRESTParams(urlBuffer, event.getMessage(), request, this.getOptionalParams(), true, requestBodyBuffer);
                requestBody = requestBodyBuffer.toString();
            }
            else
            {
                requestBody = event.getMessage().getPayload();
            }
        }

        tempUrl = urlBuffer.toString();

        if (logger.isDebugEnabled())
        {
            logger.debug("Invoking REST service: " + tempUrl);
            logger.debug("Message: " + event.getMessage());
            logger.debug("Message Payload: " + event.getMessage().getPayload());
            logger.debug("RequestBody: " + requestBody);
        }

        // The transport reads the method from this property on the outgoing message.
        event.getMessage().setProperty("http.method", getHttpMethod());
        MuleMessage result = RequestContext.getEventContext().
                sendEvent(new DefaultMuleMessage(requestBody, event.getMessage(), muleContext), tempUrl);

        //This is required to ensure the response is seekable if it is a stream
        if (result.getPayload() instanceof InputStream)
        {
            String payload = IOUtils.toString( (InputStream) result.getPayload());
            result.setPayload(payload);
        }

        if (logger.isDebugEnabled()) {
        	logger.debug("result: " + result.getPayload().toString());
        }

        // The error check runs only after the stream is turned into a String, so isErrorPayload
        // and the caller see the same content.
        if (throwExceptionOnHttpError && isErrorPayload(result))
        {
            handleException(new RestServiceException(CoreMessages.failedToInvokeRestService(tempUrl), event), result);
        }
        return result;
    }
	
	/**
	 * Gets the url separator in consideration of any existing parameters
	 * @return '?' or '&'
	 */
	private String getSeparator(String url)
    {
        String sep;
        if (url.indexOf("?")>-1)
        {
            sep = "&";
        }
        else
        {
            sep="?";
        }
        return sep;
    }

	/**
	 * @return '&' if the separator is '?' or empty, otherwise the separator unchanged
	 */
    private String updateSeparator(String sep)
    {
        // Once the first parameter is written, every later one is joined with "&"; an empty body
        // separator becomes "&" the same way.
        if (sep.compareTo("?")==0 || sep.compareTo("")==0)
        {
            sep="&";
        }
        return sep;
    }

	/**
	 * Appends the parameters to the url, or to the request body if a body buffer is given.
	 * A required parameter that evaluates to null throws an IllegalArgumentException.
	 */
	@SuppressWarnings("rawtypes")
	private void setRESTParams(StringBuffer url, MuleMessage msg, Object body, Map args, boolean optional, StringBuffer requestBodyBuffer)
	{
		String sep;
		if (requestBodyBuffer==null)
		{
		    sep = getSeparator(url.toString());
		}
		else
		{
		    // A form body starts with no leading separator; a second pass joins on with "&".
		    sep = (requestBodyBuffer.length() > 0) ? "&" : "";
		}

		for (Iterator iterator = args.entrySet().iterator(); iterator.hasNext(); )
		{
		    Map.Entry entry = (Map.Entry) iterator.next();
		    String name = (String) entry.getKey();
		    String exp = (String) entry.getValue();
		    // Values are appended url and form encoded, in the message's encoding.
		    Object value = muleContext.getExpressionManager().evaluate(exp, msg);
		    if (value == null)
		    {
		        if (!optional)
		        {
		            throw new IllegalArgumentException(CoreMessages.propertyIsNotSetOnEvent(exp).toString());
		        }
		    }
		    else
		    {
		        if (requestBodyBuffer!=null)
		        {
		            requestBodyBuffer.append(sep);
		            requestBodyBuffer.append(name).append('=').append(encode(value, msg));
		        }
		        else
		        {
		            url.append(sep);
		            url.append(name).append('=').append(encode(value, msg));
		        }
		        // The separator moves on only once a value is written, so a skipped optional value
		        // leaves it as it was.
		        sep=updateSeparator(sep);
		    }
		}

		// Payload parameters are added only on the required pass, so they are never added twice.
		if (!optional && this.getPayloadParameterNames() != null)
		{
		    //The payload is an array of parameter values
		    if (body instanceof Object[])
		    {
		        Object[] requestArray = (Object[]) body;
		        // The array must hold at least as many elements as there are payload parameter
		        // names, and none of them may be null.
		        for(int i=0;i<this.getPayloadParameterNames().size();i++)
		        {
		            if (requestBodyBuffer!=null)
		            {
		                requestBodyBuffer.append(sep).append(this.getPayloadParameterNames().get(i)).append('=').append(encode(requestArray[i], msg));
		            }
		            else
		            {
		                url.append(sep).append(this.getPayloadParameterNames().get(i)).append('=').append(encode(requestArray[i], msg));
		            }
		            sep=updateSeparator(sep);
		        }
		    }
		    else
		    {
		        //Assume single item. Set the first parameter from the payload to the object
		            if (this.getPayloadParameterNames().get(0) != null)
		            {
		                if (requestBodyBuffer!=null)
		                {
		                    requestBodyBuffer.append(sep).append(this.getPayloadParameterNames().get(0)).append('=').append(encode(body, msg));
		                }
		                else
		                {
		                    url.append(sep).append(this.getPayloadParameterNames().get(0)).append('=').append(encode(body, msg));
		                }
		            }
		    }
		}
	}

	private String encode(Object value, MuleMessage msg)
	{
	    try
	    {
	        return URLEncoder.encode(value.toString(), msg.getEncoding());
	    }
	    catch (UnsupportedEncodingException e)
	    {
	        throw new IllegalArgumentException(e);
	    }
	}

	public boolean isThrowExceptionOnHttpError() {
		return throwExceptionOnHttpError;
	}

	public void setThrowExceptionOnHttpError(boolean checkForErrorPayload) {
		this.throwExceptionOnHttpError = checkForErrorPayload;
	}

	public boolean isPostMessagePayload() {
		return postMessagePayload;
	}

	public void setPostMessagePayload(boolean postMessagePayload) {
		this.postMessagePayload = postMessagePayload;
	}
	
	public Object onCall(MuleEventContext eventContext) throws Exception {
		return null;
	}
}
