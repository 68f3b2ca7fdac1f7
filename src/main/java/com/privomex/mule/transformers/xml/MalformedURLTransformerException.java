/*
 * Signals that a stylesheet URL is malformed or could not be opened or read, or that a classpath
 * resource URL could not be turned into a URI, always with code 5001 in the shown uses. transform
 * rethrows it unchanged, and each constructor delegates to TransformerException.
 */
package com.privomex.mule.transformers.xml;

import org.mule.api.transformer.Transformer;
import org.mule.api.transformer.TransformerException;

public class MalformedURLTransformerException extends TransformerException {
	private static final long serialVersionUID = -5235938944313494639L;

public MalformedURLTransformerException(DynamicXSLTTransformerExceptionMessage message)
  {
    super(message);
  }

  public MalformedURLTransformerException(DynamicXSLTTransformerExceptionMessage message, Transformer transformer)
  {
    super(message, transformer);
  }

  public MalformedURLTransformerException(Transformer transformer, Throwable cause)
  {
    super(transformer, cause);
  }

  public MalformedURLTransformerException(DynamicXSLTTransformerExceptionMessage message, Throwable cause)
  {
    super(message, cause);
  }

  public MalformedURLTransformerException(DynamicXSLTTransformerExceptionMessage message, Transformer transformer, Throwable cause)
  {
    super(message, transformer, cause);
  }

}
