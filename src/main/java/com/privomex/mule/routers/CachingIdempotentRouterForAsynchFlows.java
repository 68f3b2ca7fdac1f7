package com.privomex.mule.routers;

import org.mule.api.MessagingException;
import org.mule.api.MuleEvent;
import org.mule.api.MuleException;
import org.mule.api.MuleMessage;
import org.mule.config.i18n.CoreMessages;

/**
 * Variant of CachingIdempotentRouter for <code>one-way</code> flows. Duplicate
 * detection is done in accept: a message whose id has a cached response gets
 * that response as payload and is filtered out, any other message is accepted
 * with its id stored as the cache key.
 */
public class CachingIdempotentRouterForAsynchFlows extends CachingIdempotentRouter
{
    public CachingIdempotentRouterForAsynchFlows()
    {
    }

    @Override
    public boolean accept(MuleEvent event)
    {
        // The parent always returns true after lazy initialisation, so parentMatch only guards
        // against a future change.
        boolean parentMatch = super.accept(event);
        if(parentMatch)
        {
            String id = getIdForEvent(event);
            logger.info("Id parsed by the CachingIdempotentRouter:" + id);

            try {
                MuleMessage message = event.getMessage();
                Object cachedResponse = store.retrieve(id);
                // A duplicate is filtered out by returning false, but its payload is still swapped
                // for the cached response and flagged, just as in the parent.
                if (cachedResponse != null) {
                    if (logger.isInfoEnabled()) {
                        logger.info("CACHING_ROUTER_FOR_ASYNCH_FLOWS_DUPLICATE_DETECTION Id: " + id);
                    }

                    if (logger.isDebugEnabled()) {
                        logger.debug("CACHING_ROUTER_FOR_ASYNCH_FLOWS_DUPLICATE_DETECTION Payload: "
                                  + message.getPayloadAsString());
                    }
                    stopMessageRoutingAndReturnCachedResult(cachedResponse, message);
                    return false;
                } else {
                    if (logger.isInfoEnabled()) {
                        logger.info("CACHING_ROUTER_FOR_ASYNCH_FLOWS_NO_DUPLICATE_DETECTED Id: " + id);
                    }
                    if (logger.isDebugEnabled()) {
                        logger.debug("CACHING_ROUTER_FOR_ASYNCH_FLOWS_NO_DUPLICATE_DETECTED Payload: "
                                  + message.getPayloadAsString());
                    }
                    continueStandardMessageRouting(id, message);
                    return true;
                }
            } catch (Exception e) {
                // Store errors are logged and the message is dropped, not thrown, because accept
                // cannot throw.
                logger.error(CoreMessages.failedToWriteMessageToStore(id, assignedComponentName).toString(), e);
                return false;
            }
        }
        return false;
    }

    /**
     * Passes an accepted event unchanged on to the rest of the flow; the filtering decision is made
     * in accept.
     */
    public MuleEvent process(MuleEvent event) throws MuleException
    {
        return accept(event) ? (next == null ? event : next.process(event)) : null;
    }

    /**
     * Unlike the parent overload, this does not stop further processing; returning false from
     * accept does the stopping.
     */
    protected void stopMessageRoutingAndReturnCachedResult(Object cachedResponse, MuleMessage message)
    {
        message.setPayload(cachedResponse);
        message.setProperty(CACHING_IDEMPOTENT_ROUTER_DUPLICATE_DETECTED_PROPERTY_NM, CACHING_IDEMPOTENT_ROUTER_DUPLICATE_DETECTED_PROPERTY_VALUE);
    }

    protected void continueStandardMessageRouting(String id,  MuleMessage message)
    {
        //lets add the cache key to the event
        message.setProperty(CACHING_IDEMPOTENT_ROUTER_CACHE_KEY_PROPERTY_NM, id);
    }

}
