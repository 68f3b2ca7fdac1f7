/*
 * Applies an XSLT stylesheet chosen per message by a MuleXsltPathResolver, using a keyed pool of
 * XsltTransformer objects with one pool entry set per stylesheet path. transform asks the resolver
 * for the path, borrows a transformer (the factory builds one from an http URL, a file or a
 * classpath resource), applies the resolver's parameters, runs it and returns it to the pool. On
 * return the factory clears the parameters. On borrow it decides whether a pooled transformer
 * still matches its source once checkInterval has passed. The resolver must be set before
 * transform is called, and it also supplies the Content-Type written onto the message.
 */
package com.privomex.mule.transformers.xml;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.pool.BaseKeyedPoolableObjectFactory;
import org.apache.commons.pool.impl.GenericKeyedObjectPool;
import org.dom4j.Document;
import org.dom4j.io.DocumentSource;
import org.mule.api.MuleContext;
import org.mule.api.MuleMessage;
import org.mule.api.transformer.TransformerException;
import org.mule.module.xml.transformer.XsltTransformer;
import org.mule.transformer.AbstractMessageAwareTransformer;

public class DynamicXsltTransformer extends AbstractMessageAwareTransformer {
	
	private static final int DFLT_REC_THREAD_POOL_CT = 16;
	
	/**
	 * Default pool limits: at least 1 idle transformer and at most 32 idle, active or total.
	 */
	private static final int MIN_IDLE_OBJ = 1;
	private static final int MAX_IDLE_OBJ = 32;
	private static final int MAX_ACTIVE_OBJ = 32;
	private static final int MAX_TOTAL_OBJ = 32;
	
    /**
     * These mirror the pool's settings; each setter below updates both the field and the live
     * pool.
     */
    private int minIdlePooledXsltTransformers = MIN_IDLE_OBJ;
    private int maxIdlePooledXsltTransformers = MAX_IDLE_OBJ;
    private int maxActivePooledXsltTransformers = MAX_ACTIVE_OBJ;
    private int maxTotalPooledXsltTransformers = MAX_TOTAL_OBJ;
    
	/**
	 * Keyed by the stylesheet path string returned by the resolver, so each distinct path gets its
	 * own set of transformers.
	 */
	private GenericKeyedObjectPool transformerDetailsPool = null;
	
	/**
	 * Must be set through setXsltContextResolver before transform runs, since transform calls it
	 * unconditionally.
	 */
	private MuleXsltPathResolver xsltPathResolver;
	private Log log = LogFactory.getLog( DynamicXsltTransformer.class );
	/**
	 * Milliseconds between source checks in validateObject: 1000 * 60 * 15 = 900000 ms, or 15
	 * minutes.
	 */
	private long checkInterval = 1000 * 60 * 15;
	    
	public DynamicXsltTransformer() {
	    super();

	    // Payload types this transformer accepts as input.
	    registerSourceType(byte[].class);
        registerSourceType(String.class);
        registerSourceType(DocumentSource.class);
        registerSourceType(Document.class);
        registerSourceType(org.w3c.dom.Document.class);
        
        // transformers are pooled per stylesheet path and validated on each borrow
        transformerDetailsPool = new GenericKeyedObjectPool( new PooledXsltTransformerDetailsFactory() );
        // The pool starts with the default limits; each setter passes its new limit on to the pool.
        transformerDetailsPool.setMinIdle( getMinIdlePooledXsltTransformers());
        transformerDetailsPool.setMaxIdle( getMaxIdlePooledXsltTransformers());
        transformerDetailsPool.setMaxActive( getMaxActivePooledXsltTransformers());
        transformerDetailsPool.setMaxTotal( getMaxTotalPooledXsltTransformers());
        transformerDetailsPool.setTestOnBorrow( true );
        
        if ( log.isDebugEnabled() ) {
        	log.debug( this.toString());
        }
	}

	public Object transform(MuleMessage msg, String encoding)
			throws TransformerException {

		if ( log.isDebugEnabled() ) {
			// Debug-only payload dump; a failure reading the payload is printed to standard error
			// and the transform carries on.
			log.debug( "transform: msg=" + msg.hashCode());
			try {
				log.debug( "transform: msg.payload=" + msg.getPayloadAsString());
			}
			catch ( Exception e ) {
				e.printStackTrace();
			}
		}
		
		Object ret = null;

		// The same resolver is consulted three times per message: for the path here, and for
		// parameters and content type below.
		String xslFile = xsltPathResolver.resolveXslPath(msg);

		if ( log.isDebugEnabled() ) {
			log.debug( "transform: using: " + xslFile );
			log.debug( "transform: transformerDetailsPool: totActive=" + transformerDetailsPool.getNumActive() + 
					" totIdle=" + transformerDetailsPool.getNumIdle() + " numActive=" + transformerDetailsPool.getNumActive(xslFile) +
					" numIdle=" + transformerDetailsPool.getNumIdle(xslFile));
		}
		
        // isBlank treats null, empty and whitespace-only paths alike; the Content-Type step at the
        // end still runs for a pass-through.
        if (StringUtils.isBlank(xslFile)) {
        	// no stylesheet: pass the message through
        	ret = msg;
        }
        else {
            // lets use the specified stylesheet
            XsltTransformerDetails transformerDetails = null;
			try {
                try {
                	// Borrowing may call makeObject and validateObject. The factory's own
                	// TransformerException subclasses are rethrown as they are. Anything else,
                	// such as the IllegalArgumentException for a non-String key, is wrapped here
                	// and then rewrapped by the general catch below.
                	transformerDetails = (XsltTransformerDetails)transformerDetailsPool.borrowObject( xslFile);
                }
                catch ( TransformerException e ) {
                	// A plain TransformerException rethrown here is not one of the four types
                	// caught below, so the general catch turns it into a
                	// DynamicXsltTransformerException with code 5000.
                	throw e;
                }
                catch ( Exception e ) {
                	throw new TransformerException(this,e);
                }

			    // set the MuleContext on each use
				XsltTransformer transformer = transformerDetails.getTransformer();
        		transformer.setMuleContext(muleContext);

				// ...resolve any parameters
				Map<String,String> parameters = xsltPathResolver.resolveXsltParameters(msg);
				// A null map leaves whatever properties the transformer has; passivateObject sets
				// them to null on every return, so none carry over from the previous message.
				if (parameters != null) {
					transformer.setContextProperties(parameters);
				}						

				ret = transformer.transform(msg.getPayload());
        		
            	if ( ret instanceof byte[] ) {
            		// Byte output is turned into a String with the requested encoding.
            		ret = new String((byte[])ret, encoding);
            	}
                
			} catch (DynamicXsltTransformerException ex) {
                throw ex;
			} catch (EmptyStylesheetTransformerException ex) {
                throw ex;
			} catch (FileNotFoundTransformerException ex) {
                throw ex;
			} catch (MalformedURLTransformerException ex) {
                throw ex;
			} catch (Exception ex) {
            	// Everything else is logged and reported with code 5000 and the stylesheet path,
            	// e.g. "Error running XSL transform: a.xsl: " followed by the cause's message.
            	log.error( "transform: caught an unexpected exception!", ex);
                throw new DynamicXsltTransformerException(new DynamicXSLTTransformerExceptionMessage("Error running XSL transform: " +
                        xslFile + ": " + ex.getMessage(), 5000, null));
			} finally {
    			// Returning in finally frees the pool slot even when the transform failed; the
    			// pool then calls passivateObject. If returnObject itself throws, that
    			// TransformerException replaces any exception already leaving the try.
    			if ( transformerDetails != null ) {
    				try {
        				transformerDetailsPool.returnObject(xslFile, transformerDetails);
    				}
    				catch ( Exception e ) {
    					throw new TransformerException(this,e);
    				}
    			}
			}
			
    		if ( log.isDebugEnabled() ) {
    			log.debug( "transform: ret=" + ret );
    			log.debug( "transform: transformerDetailsPool: totActive=" + transformerDetailsPool.getNumActive() + 
    					" totIdle=" + transformerDetailsPool.getNumIdle() + " numActive=" + transformerDetailsPool.getNumActive(xslFile) +
    					" numIdle=" + transformerDetailsPool.getNumIdle(xslFile));
    		}
		}
		
		String ct = xsltPathResolver.getContentType( msg );
		// A null or empty content type leaves the message's Content-Type property untouched.
		if ( ct != null && ct.length() > 0 ) {
			msg.setStringProperty( "Content-Type", ct);
		}
		
		
		// This is the original message when no stylesheet was resolved; otherwise it is the
		// transform output, with byte output converted to a String.
		return ret;
	}
	
    public int getMinIdlePooledXsltTransformers() {
		return minIdlePooledXsltTransformers;
	}

	public void setMinIdlePooledXsltTransformers(int minIdlePooledXsltTransformers) {
		this.minIdlePooledXsltTransformers = minIdlePooledXsltTransformers;
		// Applied to the live pool immediately, not only to future pools.
		transformerDetailsPool.setMinIdle(minIdlePooledXsltTransformers);
	}

	public int getMaxIdlePooledXsltTransformers() {
		return maxIdlePooledXsltTransformers;
	}

	public void setMaxIdlePooledXsltTransformers(int maxIdlePooledXsltTransformers) {
		this.maxIdlePooledXsltTransformers = maxIdlePooledXsltTransformers;
		transformerDetailsPool.setMaxIdle(maxIdlePooledXsltTransformers);
	}

	public int getMaxActivePooledXsltTransformers() {
		return maxActivePooledXsltTransformers;
	}

	public void setMaxActivePooledXsltTransformers(
			int maxActivePooledXsltTransformers) {
		this.maxActivePooledXsltTransformers = maxActivePooledXsltTransformers;
		transformerDetailsPool.setMaxActive(maxActivePooledXsltTransformers);
	}

	public int getMaxTotalPooledXsltTransformers() {
		return maxTotalPooledXsltTransformers;
	}

	public void setMaxTotalPooledXsltTransformers(
			int maxTotalPooledXsltTransformers) {
		this.maxTotalPooledXsltTransformers = maxTotalPooledXsltTransformers;
		transformerDetailsPool.setMaxTotal(maxTotalPooledXsltTransformers);
	}

	/**
	 * Tries the path as a filesystem path first, then as a context-classloader resource. A missing
	 * resource yields code 5000, and a resource URL that cannot become a URI yields code 5001. new
	 * File(URI) accepts only file URIs, and any other kind raises IllegalArgumentException, which
	 * is not caught here.
	 */
	private File getFile(String xslFile) throws TransformerException {
	    File file;
	    try {
	      file = new File(xslFile);

	      if (! file.exists()) {
	        // Attempt to load it from the class path
	        URL url = Thread.currentThread().getContextClassLoader().getResource(xslFile);

	        if (url == null) 
	        	throw new FileNotFoundException();
	        
	        file = new File(url.toURI());
	      }
	    } catch (URISyntaxException e) {
	      throw new MalformedURLTransformerException(new DynamicXSLTTransformerExceptionMessage("Bad URL for stylesheet: " + xslFile,
	              5001, null));
	    } catch (FileNotFoundException e) {
	      throw new FileNotFoundTransformerException(new DynamicXSLTTransformerExceptionMessage("Specified stylesheet not found: " + xslFile,
	              5000, null));
	    }

	    return file;
	}
	
	public MuleXsltPathResolver getXsltContextResolver() {
		return xsltPathResolver;
	}

	public void setXsltContextResolver(MuleXsltPathResolver xsltContextResolver) {
		this.xsltPathResolver = xsltContextResolver;
	}

	public long getCheckInterval() {
		return checkInterval;
	}

	/**
	 * Takes effect at the next borrow of each pooled transformer, since validateObject reads the
	 * field every time.
	 */
	public void setCheckInterval(long checkInterval) {
		this.checkInterval = checkInterval;
	}

	/**
	 * Pairs a pooled transformer with what validateObject needs: the source file (null for http
	 * stylesheets), the stylesheet's modification time at load, and when it was last checked.
	 */
	private class XsltTransformerDetails {
	    private XsltTransformer transformer;
		private File file;
		private long lastCheckedMs;
		private long lastModified;
	    
	    /**
	     * Used for http stylesheets: file stays null and lastModified stays 0, so validation goes
	     * by URL and elapsed time alone.
	     */
	    public XsltTransformerDetails( XsltTransformer transformer ) {
	    	this.transformer = transformer;
	    	this.lastCheckedMs = System.currentTimeMillis();
	    }
	    
	    public XsltTransformerDetails( File file, XsltTransformer transformer ) {
	    	this.file = file;
	    	this.lastCheckedMs = System.currentTimeMillis();
	    	// Recorded at load time; validateObject compares it with the file's later modification
	    	// time.
	    	this.lastModified = file.lastModified();
	    	this.transformer = transformer;
	    }
	    
		public XsltTransformer getTransformer() {
			return transformer;
		}

		public File getFile() {
			return file;
		}

		public long getLastCheckedMs() {
			return lastCheckedMs;
		}

		public long getLastModified() {
			return lastModified;
		}

		public void setLastCheckedMs(long lastCheckedMs) {
			this.lastCheckedMs = lastCheckedMs;
		}

		public void setLastModified(long lastModified) {
			this.lastModified = lastModified;
		}
	    
	    
	}

	/**
	 * Supplies the pool's lifecycle hooks: makeObject builds a transformer for a path key,
	 * validateObject runs on each borrow because testOnBorrow is true, and passivateObject runs on
	 * each return.
	 */
	protected class PooledXsltTransformerDetailsFactory extends BaseKeyedPoolableObjectFactory {
        private MuleContext muleContext;

		public Object makeObject( Object key) throws Exception {
			
			if ( log.isDebugEnabled() ) {
				log.debug( "makeObject: key=" + key);
			}
			
			// Keys come from the resolver's path, so a non-String key only occurs if the pool is
			// used directly.
			if ( !(key instanceof String)) {
				throw new IllegalArgumentException( "Expected key value of type java.lang.String" );
			}

			Object ret = null;

			String xslFile = (String)key;

			if ( isHttpURL( xslFile) ) {
			    String xslContent = readStylesheetFromUrl( xslFile);
				
		        XsltTransformer transformer = new XsltTransformer();
		        transformer.setXslt( xslContent);
		        
		        ret = new XsltTransformerDetails(transformer);
			}
			else {
				// Throws FileNotFoundTransformerException or MalformedURLTransformerException
				// before any transformer is built.
				File file = getFile( xslFile);
				
				String xslContent = readStylesheetFromFile( file);
				
		        XsltTransformer transformer = new XsltTransformer();
		        transformer.setXslt( xslContent);
		        
		        ret = new XsltTransformerDetails(file, transformer);
			}
        	if ( log.isDebugEnabled() ) {
        		log.debug( "makeObject: ret=" + ret.hashCode());
        	}
		
        	return ret;
    	}

	    public boolean validateObject( Object key, Object obj ) {
	    	if ( log.isDebugEnabled() ) {
	    		log.debug( "validateObject: key=" + key + " obj=" + obj.hashCode());
	    	}
    		
	    	XsltTransformerDetails transformerDetails = (XsltTransformerDetails)obj;
	    	boolean stillValid = true;
	    	long currentTime = System.currentTimeMillis();
	    	// Elapsed time since construction or since the last completed check.
	    	long msSinceLastCheck = currentTime - transformerDetails.getLastCheckedMs();

	    	if ( log.isDebugEnabled() ) {
				log.debug( "validateObject:  currentTime=" + currentTime + " lastCheckedMs=" + transformerDetails.getLastCheckedMs() + 
							" msSinceLastCheck=" + msSinceLastCheck + " checkInterval=" + checkInterval);
			}
			    	
	    	// With the default 900000 ms, a transformer borrowed 10 minutes after its last check
	    	// is reused without looking at its source; at 16 minutes the source is examined.
	    	if ( msSinceLastCheck > checkInterval ) {
	        	// Compare the file's current last-modified time with the one recorded when it was loaded
		    	if ( transformerDetails.getFile() != null ) {
		    		// File.lastModified returns 0 for a missing file, so a deleted stylesheet
		    		// compares as not newer and the pooled transformer stays valid.
		    		long fileSystemLastUpdMs = transformerDetails.getFile().lastModified();
		    		long myXsltLastUpdMs = transformerDetails.getLastModified();

		    		if ( log.isDebugEnabled() ) {
		    			log.debug( "validateObject:  fileSystemLastUpdMs=" + fileSystemLastUpdMs + " myXsltLastUpdMs=" + myXsltLastUpdMs);
		    		}

		    		// if the modified date is the same as it was before, then this is still a valid item...
		    		stillValid = fileSystemLastUpdMs <= myXsltLastUpdMs;
		    	}
		    	// stylesheets loaded over http aren't checked for changes; they are reloaded
		    	// once the check interval has passed
		    	else if ( key instanceof String && isHttpURL((String)key) ) {
		    		// Invalidating forces makeObject to fetch the URL again on a later borrow.
		    		stillValid = false;
		    	}
		    	// Resetting the timestamp starts a new interval, so the next source check waits
		    	// another checkInterval.
		    	transformerDetails.setLastCheckedMs(currentTime);
	    	}
	    	
	    	if ( log.isDebugEnabled() ) {
	    		log.debug( "validateObject: returning stillValid=" + stillValid);
	    	}
	    	return stillValid;
	    }

	    public void passivateObject( Object key, Object obj ) {
	    	if ( log.isDebugEnabled() ) {
	    		log.debug( "passivateObject: key=" + key + " obj=" + obj.hashCode());
	    	}
	    	
	    	// clear the parameters set for the last transform
	    	XsltTransformerDetails transformerDetails = (XsltTransformerDetails)obj;
	    	XsltTransformer transformer = transformerDetails.getTransformer();
	    	// Passing null leaves no context properties behind for the next borrower of this
	    	// transformer.
	    	transformer.setContextProperties(null);

	    }    
	    
	    private boolean isHttpURL( String name ) {
	        // The prefix match is case-sensitive.
	        return name.startsWith("http://");
	    }

	    /**
	     * Every failure, including an I/O error while reading, becomes a
	     * MalformedURLTransformerException with code 5001. The stream is closed quietly in finally
	     * on every path.
	     */
	    private String readStylesheetFromUrl( String xslFile) throws MalformedURLTransformerException {
	    	InputStream inputStream = null;
	    	
	        try {
	            URL myURL = new URL(xslFile);

	    		if ( log.isDebugEnabled() ) {
	    			log.debug( "transform: URL test passed for " + xslFile + "; url=" + myURL);
	    		}
	    		
	            inputStream = myURL.openStream();
	            // IOUtils.toString without a charset decodes with the platform default encoding.
	            return IOUtils.toString(inputStream);
	        } catch (MalformedURLException e) {
	            throw new MalformedURLTransformerException(new DynamicXSLTTransformerExceptionMessage("Bad URL for stylesheet: " + xslFile, 
	                    5001, null));
	        } catch (IOException e) {
	            throw new MalformedURLTransformerException(new DynamicXSLTTransformerExceptionMessage("Can't open URL for stylesheet: " + xslFile,
	                    5001, null));
	        } catch (Exception ex) {
	            throw new MalformedURLTransformerException(new DynamicXSLTTransformerExceptionMessage("Error openning URL: " + ex.getMessage() + ": " + xslFile, 
	                    5001, null));
	        }
	        finally {
	        	if ( inputStream != null ) {
	        		IOUtils.closeQuietly(inputStream);
	        	}
	        }        
	    }
	    
	    /**
	     * Every read failure becomes a FileNotFoundTransformerException with code 5000, whether or
	     * not the file is actually missing. An empty file raises
	     * EmptyStylesheetTransformerException with code 5002.
	     */
	    private String readStylesheetFromFile( File file ) throws TransformerException    {
	        String ret = null;
	        
	        try {
	        	// Decoded with the platform default encoding, as in the URL branch.
	        	ret = FileUtils.readFileToString(file);
	        } catch (FileNotFoundException e) {
	          throw new FileNotFoundTransformerException(new DynamicXSLTTransformerExceptionMessage("Specified stylesheet not found: " + file.getName(),
	                  5000, null));
	        } catch (Exception ex) {
	            throw new FileNotFoundTransformerException(new DynamicXSLTTransformerExceptionMessage("Error openning specified stylesheet: " + file.getName() + ": " + ex.getMessage(), 
	                    5000, null));
	        }

	        if (ret == null || ret.length() == 0) {
	          throw new EmptyStylesheetTransformerException(new DynamicXSLTTransformerExceptionMessage("Stylesheeet " + file.getName() + " is empty!",
	                  5002, null));
	        }

	        return ret;
	    }
	}
	
}
