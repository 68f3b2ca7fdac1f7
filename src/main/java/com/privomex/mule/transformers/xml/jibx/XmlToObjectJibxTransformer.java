package com.privomex.mule.transformers.xml.jibx;

import java.io.StringReader;

import org.jibx.runtime.BindingDirectory;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.mule.api.transformer.TransformerException;
import org.mule.transformer.AbstractTransformer;

/**
 * Converts an xml string to its corresponding object using jibx.
 * 
 */
public class XmlToObjectJibxTransformer extends AbstractTransformer {
	private String targetClassName;

	public Object doTransform(Object src, String encoding) throws TransformerException {
		try {
			// The source must be a String; any other payload type fails this cast with a
			// ClassCastException, which is not caught here.
			String xmldata = (String) src;
			// targetClassName must be set to a loadable, JiBX-bound class; it is resolved on every
			// call.
			IUnmarshallingContext ctx = BindingDirectory.getFactory(Class.forName(targetClassName)).createUnmarshallingContext();
			return ctx.unmarshalDocument(new StringReader(xmldata));
		}	catch(ClassNotFoundException e) {
			throw new TransformerException(this, e);
		} catch (JiBXException e) {
			throw new TransformerException(this, e);
		}
	}

	/**
	 * The fq class name of the object to create
	 */
	public String getTargetClassName() {
		return targetClassName;
	}

	/**
	 * The fq class name of the object to create
	 */
	public void setTargetClassName(String targetClassName) {
		this.targetClassName = targetClassName;
	}
}
