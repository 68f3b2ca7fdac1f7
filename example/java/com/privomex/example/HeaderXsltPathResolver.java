package com.privomex.example;

import com.privomex.mule.transformers.xml.MuleXsltPathResolver;

import java.util.Collections;
import java.util.Map;

import org.mule.api.MuleMessage;

/**
 * Chooses the stylesheet named by the X-Stylesheet header in its directory, passes the
 * X-Greeting header as the stylesheet parameter "greeting", and answers as XML.
 */
public class HeaderXsltPathResolver implements MuleXsltPathResolver {

	private String directory;

	/**
	 * Returns null when the header is absent. Otherwise, directory "xsl" and header "hello" give
	 * "xsl/hello.xsl".
	 */
	public String resolveXslPath(MuleMessage message) {
		Object name = message.getInboundProperty("X-Stylesheet");
		return name == null ? null : directory + "/" + name + ".xsl";
	}

	/**
	 * Returns null, not an empty map, when X-Greeting is absent.
	 */
	public Map<String, String> resolveXsltParameters(MuleMessage message) {
		Object greeting = message.getInboundProperty("X-Greeting");
		return greeting == null ? null : Collections.singletonMap("greeting", greeting.toString());
	}

	/**
	 * Keyed on the same header as resolveXslPath, so a content type is set only when a stylesheet
	 * is chosen.
	 */
	public String getContentType(MuleMessage message) {
		return message.getInboundProperty("X-Stylesheet") == null ? null : "text/xml";
	}

	public void setDirectory(String directory) {
		this.directory = directory;
	}
}
