/*
 * Holds the text, numeric code and argument array for the dynamic XSLT transformer's exceptions,
 * which pass codes 5000 to 5002.
 */
package com.privomex.mule.transformers.xml;

import org.mule.config.i18n.Message;

public class DynamicXSLTTransformerExceptionMessage extends Message {
	
	private static final long serialVersionUID = 6927199478980517682L;

	public DynamicXSLTTransformerExceptionMessage(String message, int code,
			Object[] arguments) {
		super(message, code, arguments);
	}

}
