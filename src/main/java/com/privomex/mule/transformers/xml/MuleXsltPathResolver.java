package com.privomex.mule.transformers.xml;

import java.util.Map;

import org.mule.api.MuleMessage;

/**
 * Supplies per-message stylesheet choice, parameters and content type to DynamicXsltTransformer.
 */
public interface MuleXsltPathResolver {
    /**
     * Resolves the XSLT transform file path.
     * 
     * @param mmsg the mule message to transform
     * @return path to the XSLT transform file
     */
    public String resolveXslPath(MuleMessage mmsg);

    /**
     * Gets the parameters that will be set in an XSLT context
     * 
     * @param mmsg the mule message to transform
     * @return name-value pairs which will be set in the transform context
     */
    public Map<String,String> resolveXsltParameters(MuleMessage mmsg);

    /**
     * A null or empty result leaves the message's Content-Type property unchanged.
     */
    public String getContentType( MuleMessage msg );
}
