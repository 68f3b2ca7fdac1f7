/*
 * Returns the same message object it receives, after optionally writing its payload into the
 * ObjectStore set through setStore under the string held in the router's cache-key property. The
 * duplicate-flag check decides whether the write happens. Logging and storing failures are
 * reported as a TransformerException. getIdForMessage evaluates idExpression through the
 * MuleContext's expression manager, so setMuleContext must have been called first.
 */
package com.privomex.mule.transformers.caching;

import com.privomex.mule.routers.CachingIdempotentRouter;

import java.io.Serializable;
import java.text.MessageFormat;

import org.mule.api.MuleContext;
import org.mule.api.MuleMessage;
import org.mule.api.context.MuleContextAware;
import org.mule.api.expression.ExpressionManager;
import org.mule.api.store.ObjectStore;
import org.mule.api.transformer.TransformerException;
import org.mule.transformer.AbstractMessageAwareTransformer;

/**
 * Puts the payload of an inbound mule message into the object store, keyed by the
 * message's cache key property.
 * 
 * The payload isn't cached if the message was flagged as a duplicate; in either case
 * the message passes through untouched.
 */
public class CachingIdempotentRouterResponseCachingTransformer extends AbstractMessageAwareTransformer implements MuleContextAware {
    /**
     * Shared by every call to transform; it must be set through setStore before the first
     * non-duplicate message arrives.
     */
    protected volatile ObjectStore store;
    MuleContext muleContext = null;
    /**
     * Built by wrapping message:id in the expression manager's default prefix and postfix, so by
     * default the id is the message's own id.
     */
    protected String idExpression = MessageFormat.format( "{0}message:id{1}", ExpressionManager.DEFAULT_EXPRESSION_PREFIX, ExpressionManager.DEFAULT_EXPRESSION_POSTFIX );
    
    public Object transform(MuleMessage muleMessage, String enc) throws TransformerException {
        // A message without the duplicate property yields false here, so its payload is cached.
        if ( !isIdempotentRequestDetected( muleMessage )) {
            saveMessagePayloadInObjectStore( muleMessage);
        }
        return muleMessage;
    }

    private void saveMessagePayloadInObjectStore( MuleMessage messageForSaving ) throws TransformerException {
        // The cast happens outside the try block, so a cache-key property that is not a String
        // raises ClassCastException unwrapped rather than a TransformerException.
        String cacheKey = (String) getCacheKey( messageForSaving);

        try {
            // Reading the payload as a string for the log is inside the try, so a failure there
            // also skips the store write.
            if (logger.isDebugEnabled()) {
                logger.debug("Cached the following response:" +
                             "\nKey:" + cacheKey +
                             "\nValue:" + messageForSaving.getPayloadAsString());
            }
            // A payload that is not Serializable fails this cast, and the resulting
            // ClassCastException is wrapped by the catch below.
            store.store(cacheKey, (Serializable)messageForSaving.getPayload());
        } catch (Exception e) {
            throw new TransformerException(this,e);
        } 
    }
 
    private Object getCacheKey( MuleMessage messageForSaving ) {
        return messageForSaving.getProperty( CachingIdempotentRouter.CACHING_IDEMPOTENT_ROUTER_CACHE_KEY_PROPERTY_NM);
    }
    
    protected boolean isIdempotentRequestDetected( MuleMessage messageForSaving ) {
        // Calling equals on the constant keeps a missing (null) property from throwing; only an
        // exact match counts as a duplicate.
        return CachingIdempotentRouter.CACHING_IDEMPOTENT_ROUTER_DUPLICATE_DETECTED_PROPERTY_VALUE.equals(
                messageForSaving.getProperty(CachingIdempotentRouter.CACHING_IDEMPOTENT_ROUTER_DUPLICATE_DETECTED_PROPERTY_NM));
    }

    public ObjectStore getStore() {
        return store;
    }

    public void setStore(ObjectStore store) {
        this.store = store;
    }

    protected String getIdForMessage( MuleMessage muleMessage ) {
        // Passing true asks the expression manager to fail rather than return null when the
        // expression cannot be resolved.
        return muleContext.getExpressionManager().parse( idExpression, muleMessage, true);
    }

    public String getIdExpression() {
        return idExpression;
    }

    public void setIdExpression(String idExpression) {
        this.idExpression = idExpression;
    }

    public void setMuleContext(MuleContext muleContext) {
        this.muleContext = muleContext;
    }
}
