/*
 * Signals that a stylesheet path was found neither on the filesystem nor on the classpath, or that
 * its file could not be read, with code 5000 in the shown uses; transform rethrows it unchanged.
 * Every constructor simply delegates to the matching TransformerException constructor.
 */
package com.privomex.mule.transformers.xml;

import org.mule.api.transformer.Transformer;
import org.mule.api.transformer.TransformerException;

public class FileNotFoundTransformerException extends TransformerException {
	private static final long serialVersionUID = 7485576766321561252L;

public FileNotFoundTransformerException(DynamicXSLTTransformerExceptionMessage message)
  {
    super(message);
  }

  public FileNotFoundTransformerException(DynamicXSLTTransformerExceptionMessage message, Transformer transformer)
  {
    super(message, transformer);
  }

  public FileNotFoundTransformerException(Transformer transformer, Throwable cause)
  {
    super(transformer, cause);
  }

  public FileNotFoundTransformerException(DynamicXSLTTransformerExceptionMessage message, Throwable cause)
  {
    super(message, cause);
  }

  public FileNotFoundTransformerException(DynamicXSLTTransformerExceptionMessage message, Transformer transformer, Throwable cause)
  {
    super(message, transformer, cause);
  }

}
