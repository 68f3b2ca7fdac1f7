/*
 * Lets a flow reuse a stored response for a message id it has already seen, by reading an object
 * store keyed by an id from `idExpression`. `accept` only makes sure the store and the flow name
 * exist, so every event reaches `processNext`. That method checks the event comes from the
 * assigned flow and looks the id up in the store. On a hit it stops further processing, sets the
 * cached response as payload and flags the message as a duplicate. On a miss it records the id as
 * a message property and passes the event on. The store and flow name come from the setters or
 * `initialise`; this class only reads the store.
 */
package com.privomex.mule.routers;

import java.text.MessageFormat;

import org.mule.api.MessagingException;
import org.mule.api.MuleEvent;
import org.mule.api.MuleException;
import org.mule.api.MuleMessage;
import org.mule.api.construct.FlowConstruct;
import org.mule.api.construct.FlowConstructAware;
import org.mule.api.expression.ExpressionManager;
import org.mule.api.lifecycle.Initialisable;
import org.mule.api.lifecycle.InitialisationException;
import org.mule.api.store.ObjectStore;
import org.mule.config.i18n.CoreMessages;
import org.mule.processor.AbstractFilteringMessageProcessor;
import org.mule.util.store.InMemoryObjectStore;

/**
 * Idempotent message processor that looks up a cached response by message id. When a cached
 * response is found, further processing is stopped and the cached response becomes the payload;
 * otherwise the id is stored on the message as the cache key.
 */
public class CachingIdempotentRouter extends AbstractFilteringMessageProcessor
          implements FlowConstructAware, Initialisable {

    /**
     * Property set only on a miss; its value is the id that was looked up.
     */
    public static final String CACHING_IDEMPOTENT_ROUTER_CACHE_KEY_PROPERTY_NM = "CACHING_IDEMPOTENT_ROUTER_CACHE_KEY";
    /**
     * Property set only on a hit, with the value below.
     */
    public static final String CACHING_IDEMPOTENT_ROUTER_DUPLICATE_DETECTED_PROPERTY_NM = "CACHING_IDEMPOTENT_ROUTER_DUPLICATE_DETECTED";
    public static final String CACHING_IDEMPOTENT_ROUTER_DUPLICATE_DETECTED_PROPERTY_VALUE = "true";

    /**
     * Volatile so that a store or name set by one thread's lazy `initialise` is seen by other
     * threads calling `accept`.
     */
    protected volatile ObjectStore store;
    protected volatile String assignedComponentName;
    /**
     * Puts `message:id` between the expression manager's default delimiters, so by default the key
     * is the message's own id.
     */
    protected String idExpression = MessageFormat.format("{0}message:id{1}", ExpressionManager.DEFAULT_EXPRESSION_PREFIX, ExpressionManager.DEFAULT_EXPRESSION_POSTFIX);
    private FlowConstruct flowConstruct;


    public void initialise() throws InitialisationException
    {
        // With no name assigned, `setFlowConstruct` must already have run.
        if (assignedComponentName == null)
        {
            assignedComponentName = flowConstruct.getName();
        }

        // Runs after the name is settled because `createMessageIdStore` names the new store after
        // it; a store given through `setStore` is kept.
        if (store == null)
        {
            store  = createMessageIdStore();
        }
    }

    public boolean accept(MuleEvent event)
    {
        // The lock stops two threads creating a store at once; `initialise` checks each field
        // again, so a thread that waited finds them set and changes nothing.
        if (store == null || assignedComponentName == null)
        {
            //lazily initialise when the router has not been initialised yet
            synchronized (this)
            {
                try
                {
                    initialise();
                }
                catch (InitialisationException e)
                {
                    // The failure is only logged, and the event is still accepted.
                    logger.error("Initialization exception durring accept", e);
                }
            }
        }
        // Always true, so duplicate handling happens in `processNext`, not by filtering here.
        return true;
    }

    public MuleEvent processNext(MuleEvent event) throws MuleException
    {
        // An event from a different flow fails here, before any store lookup.
        validateRouterConfiguration(event);
        String id = getIdForEvent(event);
        logger.info("Id parsed by the CachingIdempotentRouter:" + id);

        try {
            MuleMessage message = event.getMessage();
            // A null result is treated as a miss.
            Object cachedResponse = store.retrieve(id);
            if (cachedResponse != null) {
                if (logger.isInfoEnabled()) {
                    logger.info("CACHING_ROUTER_DUPLICATE_DETECTION Id: " + id);
                }

                if (logger.isDebugEnabled()) {
                    logger.debug("CACHING_ROUTER_DUPLICATE_DETECTION Payload: "
                              + message.getPayloadAsString());
                }
                // Returns without calling `super.processNext`, so no later processor runs for a
                // duplicate.
                return stopMessageRoutingAndReturnCachedResult(event, cachedResponse, message);
            } else {
                if (logger.isInfoEnabled()) {
                    logger.info("CACHING_ROUTER_NO_DUPLICATE_DETECTED Id: " + id);
                }
                if (logger.isDebugEnabled()) {
                    logger.debug("CACHING_ROUTER_NO_DUPLICATE_DETECTED Payload: "
                              + message.getPayloadAsString());
                }
                // The return value is not used; the id is written onto the message in place.
                continueStandardMessageRouting(event, id, message);
            }
        } catch (Exception e) {
            // Any exception from the lookup or the property update is wrapped with the id and the
            // flow name.
            throw new MessagingException(CoreMessages.failedToWriteMessageToStore(id, assignedComponentName), event, e);
        }
        // A new id goes on through the rest of the flow.
        return super.processNext(event);
    }

    /**
     * @param event
     * @throws org.mule.api.MessagingException caused by an {@link IllegalArgumentException}, when the
     * router's assigned flow does not match the one of the event being routed.
     */
    protected void validateRouterConfiguration( MuleEvent event) throws MessagingException
    {
        String eventComponentName = event.getFlowConstruct().getName();

        // For example, a router assigned to flow "orders" that gets an event from flow "billing"
        // throws.
        if (!assignedComponentName.equals(eventComponentName))
        {
            IllegalArgumentException iex = new IllegalArgumentException(
                      "This receiver is assigned to service: " + assignedComponentName
                                + " but has received an event for service: "
                                + eventComponentName
                                + ". Please check your config to make sure each service"
                                + "has its own instance of IdempotentReceiver.");
            throw new MessagingException(event, iex);
        }
    }

    protected MuleEvent continueStandardMessageRouting(MuleEvent event, String id, MuleMessage message)
    {
        //lets add the cache key to the event
        message.setProperty(CACHING_IDEMPOTENT_ROUTER_CACHE_KEY_PROPERTY_NM, id);
        return event;
    }
    
    protected MuleEvent stopMessageRoutingAndReturnCachedResult(MuleEvent event, Object cachedResponse, MuleMessage message)
    {
        // Marks the event so the rest of the flow does not process it.
        event.setStopFurtherProcessing(true);

        message.setPayload(cachedResponse);
        message.setProperty(CACHING_IDEMPOTENT_ROUTER_DUPLICATE_DETECTED_PROPERTY_NM, CACHING_IDEMPOTENT_ROUTER_DUPLICATE_DETECTED_PROPERTY_VALUE);
        return event;
    }

    protected ObjectStore createMessageIdStore() throws InitialisationException
    {
        InMemoryObjectStore s = new InMemoryObjectStore();
        s.setName(assignedComponentName);

        //store the id cache for 5 minutes
        s.setMaxEntries(-1);
        // 1000 * 60 * 5 = 300000 ms, so each entry lives five minutes.
        s.setEntryTTL(1000 * 60 * 5);
        // 1000 * 6 = 6000 ms between expiry sweeps.
        s.setExpirationInterval(1000 * 6);
        // The store is initialised before it is handed back and used.
        s.initialise();
        return s;
    }

    /**
     * Create the key for this event
     *
     * @param event
     * @return the id to use for this event
     */
    protected String getIdForEvent(MuleEvent event)
    {
        // Evaluates each expression in `idExpression` against the message and joins the results
        // into the key string.
        return muleContext.getExpressionManager().parse(idExpression, event.getMessage(), true);

    }

    public String getIdExpression()
    {
        return idExpression;
    }

    /**
     * A new expression changes the key only for events handled after the call.
     */
    public void setIdExpression(String idExpression)
    {
        this.idExpression = idExpression;
    }

    public ObjectStore getStore()
    {
        return store;
    }

    /**
     * Setting a store before `initialise` means no in-memory store is created.
     */
    public void setStore(ObjectStore store)
    {
        this.store = store;
    }

    /**
     * Supplies the flow whose name `initialise` uses when no name is assigned.
     */
    @Override
    public void setFlowConstruct(FlowConstruct flowConstruct)
    {
        this.flowConstruct = flowConstruct;
    }
}
