package com.privomex.mule.transformers.xml.jibx;

import java.io.StringWriter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jibx.runtime.BindingDirectory;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.JiBXException;
import org.mule.api.transformer.TransformerException;
import org.mule.transformer.AbstractTransformer;
import org.mule.transport.NullPayload;

/**
 * Converts an object to its xml representation using jibx.
 * 
 */
public class ObjectToXmlJibxTransformer extends AbstractTransformer {
	
	private static final Log log = LogFactory.getLog(ObjectToXmlJibxTransformer.class);
	private boolean indentOutput = false;
	private Integer indentLevel = 3;
	private String newLine = null;
	private Character indentCharacter = ' ';

	@SuppressWarnings("rawtypes")
	public Object doTransform(Object payload, String encoding) throws TransformerException {
		// Calls getClass on the payload, so a null payload fails here with a NullPointerException
		// before any marshalling is tried.
		if (log.isDebugEnabled()) log.debug("doTransform: got a " + payload.getClass().getName());
		try {
			StringWriter outWriter = new StringWriter();
			// The binding is looked up from the payload's runtime class, so that class must have a
			// compiled JiBX binding or a JiBXException is raised.
			IMarshallingContext ctx = BindingDirectory.getFactory(payload.getClass()).createMarshallingContext();
			// Indent settings are applied only when indentOutput is true; otherwise the context's
			// default formatting is used.
			if (indentOutput) {
				ctx.setIndent(indentLevel, newLine, indentCharacter);
			}
			// The document is always declared as UTF-8, whatever encoding is passed in, and is
			// written without a standalone attribute.
			ctx.marshalDocument(payload, "UTF-8", null, outWriter);

			return outWriter.toString();
		} catch (JiBXException e) {
			// pass thru NullPayloads
			if (payload instanceof NullPayload) return payload;

			// A NullPayload has no binding, so it is returned as is instead of being wrapped; any
			// other marshalling failure becomes a TransformerException.
			throw new TransformerException(this, e);
		}
	}

	/**
	 * Whether or not the output is indented -- defaults to false
	 */
	public boolean isIndentOutput() {
		return indentOutput;
	}

	/**
	 * Whether or not the output is indented -- defaults to false
	 */
	public void setIndentOutput(boolean indentOutput) {
		this.indentOutput = indentOutput;
	}
	
	/**
	 * The indent level -- not used if indentOutput = false -- defaults to 3
	 */
	public Integer getIndentLevel() {
		return indentLevel;
	}
	
	/**
	 * The indent level -- not used if indentOutput = false -- defaults to 3
	 */
	public void setIndentLevel(Integer indentLevel) {
		this.indentLevel = indentLevel;
	}
	
	/**
	 * The newline character(s) if needed -- not used if indentOutput = false -- defaults to null
	 */
	public String getNewLine() {
		return newLine;
	}
	
	/**
	 * The newline character(s) if needed -- not used if indentOutput = false -- defaults to null
	 */
	public void setNewLine(String newLine) {
		this.newLine = newLine;
	}
	
	/**
	 * The indent character, not used if indentOutput = false
	 */
	public Character getIndentCharacter() {
		return indentCharacter;
	}
	
	/**
	 * The indent character, not used if indentOutput = false
	 */
	public void setIndentCharacter(Character indentCharacter) {
		this.indentCharacter = indentCharacter;
	}
}
