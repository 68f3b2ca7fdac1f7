package com.privomex.mule.filters.xml;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.mule.api.lifecycle.Initialisable;
import org.mule.api.routing.filter.Filter;
import org.w3c.dom.bootstrap.DOMImplementationRegistry;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSResourceResolver;

/**
 * Base of the XML validation filters: the features given to the schema factory, a resolver that
 * finds the schemas a generated schema refers to, and a switch to pass every message.
 */
public abstract class XmlValidationFilter implements Filter, Initialisable
{
	/**
	 * Features set on the SchemaFactory, by feature name.
	 */
	protected Map<String, Boolean> schemaFactoryFeatures = new HashMap<String, Boolean>();

	public abstract void setBypassValidation(boolean bypassValidation);

	/**
	 * Finds a schema location relative to its referring schema, on the classpath, or as a file;
	 * anything else is left to the parser's own resolution.
	 */
	protected class SchemaResourceResolver implements LSResourceResolver
	{
		public LSInput resolveResource(String type, String namespaceURI, String publicId, String systemId, String baseURI)
		{
			try
			{
				URL url = null;
				// A relative systemId from an import or include resolves against the referring
				// schema's URI, so related schemas can sit side by side.
				if (baseURI != null)
				{
					url = new URL(new URL(baseURI), systemId);
				}
				else
				{
					// With no base, the context class loader is tried first, then a file path
					// relative to the working directory.
					url = Thread.currentThread().getContextClassLoader().getResource(systemId);
					if (url == null && new File(systemId).exists())
					{
						url = new File(systemId).toURI().toURL();
					}
				}
				if (url == null)
				{
					// Returning null leaves the location to the parser's own resolution.
					return null;
				}
				DOMImplementationLS ls = (DOMImplementationLS) DOMImplementationRegistry.newInstance().getDOMImplementation("LS");
				LSInput input = ls.createLSInput();
				input.setPublicId(publicId);
				input.setSystemId(url.toString());
				// The stream is opened here and handed to the parser to read.
				input.setByteStream(url.openStream());
				return input;
			}
			catch (IOException e)
			{
				// This also catches a malformed URL from new URL(...), so an unusable location
				// fails rather than falling back to the parser.
				throw new IllegalArgumentException("Cannot read schema " + systemId, e);
			}
			catch (Exception e)
			{
				// IOException is caught above, so other failures, such as obtaining the DOM LS
				// implementation, end up here.
				throw new IllegalStateException("No DOM LS implementation", e);
			}
		}
	}
}
