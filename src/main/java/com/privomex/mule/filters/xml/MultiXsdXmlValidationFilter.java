/*
 * Validates String message payloads against several XSD files joined into one schema. initialise
 * must run before accept: it builds a wrapper schema that includes every configured path under
 * targetNamespace, creates one shared Validator from it, and prepares a namespace-aware
 * DocumentBuilder. accept parses each payload with that builder, validates the resulting DOM, and
 * rejects the message on any failure unless validation is bypassed.
 */
package com.privomex.mule.filters.xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.api.MuleMessage;
import org.mule.api.lifecycle.InitialisationException;
import org.mule.config.i18n.Message;
import org.mule.config.i18n.MessageFactory;
import org.mule.message.DefaultExceptionPayload;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Allows an XSD to be built with (xs:include) references to other xsd files. An
 * assumption behind this filter is that the 'main' schema being built is simply
 * a collection of references to the real included files and one does not have
 * to import types from other xsd files. If that assumption cannot be made,
 * chances are this implementation will break (validate) and so must be
 * considered with some risk.
 * 
 */
public class MultiXsdXmlValidationFilter extends XmlValidationFilter
{
	private Log logger = LogFactory.getLog(getClass());
	private String targetNamespace;
	private List<String> schemaPaths;

	private DocumentBuilder documentBuilder;
	private Validator validator;
	
	/**
	 * Stored here rather than in the parent, and accept reads only this field.
	 */
	private boolean bypassValidation;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void initialise() throws InitialisationException
	{
		// An empty list passes this check and yields a schema with no includes.
		if (schemaPaths == null)
		{
			Message message = MessageFactory.createStaticMessage("schemaPaths is required.");
			throw new InitialisationException(message, this);
		}

		try
		{
			SchemaFactory schemaFactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
			// Features come from the inherited schemaFactoryFeatures map and are applied before
			// any schema is built.
			for (Map.Entry<String, Boolean> entry : schemaFactoryFeatures.entrySet())
			{
				schemaFactory.setFeature(entry.getKey(), entry.getValue());
			}
			schemaFactory.setResourceResolver(new SchemaResourceResolver());

			validator = getValidatorForMultipleSchemas(schemaPaths, schemaFactory);
			
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			// Incoming payloads must not pull in external entities or DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			documentBuilder = factory.newDocumentBuilder();
		}
		catch (Exception e)
		{
			throw new InitialisationException(e, this);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean accept(MuleMessage message)
	{
		if (!bypassValidation)
		{
			try
			{
				// A payload that is not a String throws ClassCastException, which the catch below
				// turns into a rejection.
				validate((String) message.getPayload());
			}
			catch (Exception e)
			{
				logger.error("Exception during validation...", e);
				
				// The cause travels with the message as its exception payload, so later processing
				// can see why it was rejected.
				message.setExceptionPayload(new DefaultExceptionPayload(e));
				return false;
			}
		}

		return true;
	}

	private void validate(String message) throws SAXException, IOException
	{
		Document doc = null;
		// JAXP DocumentBuilder and Validator instances are not thread-safe, and this filter shares
		// one of each across all calls, so each use locks the object itself.
		synchronized (documentBuilder)
		{
			// The String becomes UTF-8 bytes for the parser, independent of the platform default
			// charset.
			doc = documentBuilder.parse(new InputSource(new ByteArrayInputStream(message.getBytes("UTF-8"))));
		}

		if (doc != null)
		{
			synchronized (validator)
			{
				validator.validate(new DOMSource(doc));
			}
		}
	}

	private Validator getValidatorForMultipleSchemas(List<String> schemaPaths, SchemaFactory schemaFactory) throws SAXException
	{
		// For paths a.xsd and b.xsd the text is this header, then <xs:include
		// schemaLocation="a.xsd"/> and the same for b.xsd, then the closing tag; each included
		// file must have this target namespace or none.
		String xsd = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>" + "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" " + "elementFormDefault=\"qualified\" targetNamespace=\"" + targetNamespace + "\" >";

		for (String schemaPath : schemaPaths)
		{
			xsd += "<xs:include schemaLocation=\"" + schemaPath + "\"/>";
		}
		xsd += "</xs:schema>";

		Source schemaSource = new StreamSource(new StringReader(xsd));
		Schema schema = schemaFactory.newSchema(schemaSource);

		return schema.newValidator();
	}

	public void setTargetNamespace(String targetNamespace)
	{
		this.targetNamespace = targetNamespace;
	}

	public void setSchemaPaths(List<String> schemaPaths)
	{
		this.schemaPaths = schemaPaths;
	}
	
	@Override
	public void setBypassValidation(boolean bypassValidation)
	{
		this.bypassValidation = bypassValidation;
	}
}
