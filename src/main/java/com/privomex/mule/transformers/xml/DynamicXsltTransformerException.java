/*
 * Reported by DynamicXsltTransformer.transform for any failure that is not already one of its
 * three specific stylesheet exceptions, with code 5000 and the stylesheet path in the text. Each
 * constructor passes its arguments straight to TransformerException, and the message-taking ones
 * accept only DynamicXSLTTransformerExceptionMessage.
 */
package com.privomex.mule.transformers.xml;

import org.mule.api.transformer.Transformer;
import org.mule.api.transformer.TransformerException;

public class DynamicXsltTransformerException extends TransformerException {
	private static final long serialVersionUID = -5235938944313494639L;

public DynamicXsltTransformerException(DynamicXSLTTransformerExceptionMessage message)
  {
    super(message);
  }

  public DynamicXsltTransformerException(DynamicXSLTTransformerExceptionMessage message, Transformer transformer)
  {
    super(message, transformer);
  }

  public DynamicXsltTransformerException(Transformer transformer, Throwable cause)
  {
    super(transformer, cause);
  }

  public DynamicXsltTransformerException(DynamicXSLTTransformerExceptionMessage message, Throwable cause)
  {
    super(message, cause);
  }

  public DynamicXsltTransformerException(DynamicXSLTTransformerExceptionMessage message, Transformer transformer, Throwable cause)
  {
    super(message, transformer, cause);
  }

}
