/*
 * Signals a stylesheet file whose text reads as empty (code 5002); transform lets it pass
 * unchanged. Unlike its sibling exceptions, its constructors accept any Message rather than only
 * DynamicXSLTTransformerExceptionMessage, and each passes its arguments straight to
 * TransformerException.
 */
package com.privomex.mule.transformers.xml;

import org.mule.api.transformer.Transformer;
import org.mule.api.transformer.TransformerException;
import org.mule.config.i18n.Message;

public class EmptyStylesheetTransformerException extends TransformerException {
	private static final long serialVersionUID = -4390235504736239941L;

public EmptyStylesheetTransformerException(Message message)
  {
    super(message);
  }

  public EmptyStylesheetTransformerException(Message message, Transformer transformer)
  {
    super(message, transformer);
  }

  public EmptyStylesheetTransformerException(Transformer transformer, Throwable cause)
  {
    super(transformer, cause);
  }

  public EmptyStylesheetTransformerException(Message message, Throwable cause)
  {
    super(message, cause);
  }

  public EmptyStylesheetTransformerException(Message message, Transformer transformer, Throwable cause)
  {
    super(message, transformer, cause);
  }

}
