package com.privomex.mule.components;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.DefaultMuleMessage;
import org.mule.api.MuleContext;
import org.mule.api.MuleEventContext;
import org.mule.api.MuleException;
import org.mule.api.MuleMessage;
import org.mule.api.context.MuleContextAware;
import org.mule.api.lifecycle.Callable;
import org.mule.api.lifecycle.Disposable;
import org.mule.module.client.MuleClient;

/**
 * Message Aggregator.  Aggregates messages arriving from an inbound endpoint
 * and once a threshold is reached, constructs a MuleMessage with a collection
 * of inbound messages and dispatches the message.  Works roughly similar to the
 * aggregator in EIP.  Future improvements might be to use a correlationId to
 * safely aggregate messages, and more complicated completion condition (i.e.number of
 * messages with certain correlationid).
 */
public class MessageAggregatorComponent extends TimerTask implements Callable,Disposable,MuleContextAware {

    private static final Log logger = LogFactory.getLog(MessageAggregatorComponent.class);

    private List<MuleMessage> messages;
	private String outboundEndpoint;
	private Timer timer;
	private int threshold;
	private MuleClient muleClient;
	private MuleContext muleContext;

	/**
	 * Create a Message Aggregator
	 * @param expirationPeriod Period of the timer that dispatches any pending messages
	 * @param threshold Max number of messages before aggregation and dispatch
	 * @param outboundEndpoint Name of outbound Mule endpoint
	 */
	public MessageAggregatorComponent (long expirationPeriod, int threshold, String outboundEndpoint) {
		this.threshold = threshold;
		this.outboundEndpoint = outboundEndpoint;

		// A negative threshold fails here.
		messages = new ArrayList<MuleMessage>(threshold);

		timer = new Timer();
		// This object is the timer task, so it can be scheduled only once; expirationPeriod must
		// be positive. The first flush comes one period after construction.
		timer.schedule(this, expirationPeriod, expirationPeriod);
	}

	public Object onCall(MuleEventContext ctx) throws Exception {
		MuleMessage message = ctx.getMessage();

		// Same monitor as run(), so the timer never swaps the list while a message is being added.
		synchronized(this) {
			// update our message list. If we've reached the threshold, dispatch
			messages.add(message);

			// With threshold 3, the third call sends a batch of three; a threshold of 1 or less
			// sends every message at once.
			if (messages.size() >= threshold) {
				MuleMessage outboundMessage = new DefaultMuleMessage(messages, ctx.getMuleContext());
				// A fresh list, not clear(), because the old one is now the outbound payload.
				messages = new ArrayList<MuleMessage>(); // zero out the match list
                // Dispatch runs under the lock, so other callers and the timer wait for it.
                dispatchMessage(outboundMessage);
			}
		}

		return null;
	}

	@Override
	public void run() {
		synchronized(this) {
			if (messages.size() > 0) {
				MuleMessage outboundMessage = new DefaultMuleMessage(messages, muleContext);
				messages = new ArrayList<MuleMessage>(); // zero out the match list
                dispatchMessage(outboundMessage);
			}
		}
	}

    /**
     * A failed dispatch is only logged; the batch is not put back.
     */
    protected void dispatchMessage(MuleMessage outboundMessage) {
        try {
            getMuleClient().dispatch(outboundEndpoint, outboundMessage);
        } catch (MuleException e) {
            logger.error(e.getMessage(), e);
        }
    }

    private MuleClient getMuleClient() {
		if (muleClient == null) {
			try {
				muleClient = new MuleClient(muleContext);
            } catch (MuleException e) {
                logger.error(e.getMessage(), e);
				throw new RuntimeException(e);
			}
		}

		return muleClient;
	}

	public void dispose() {
		// Messages still held are not flushed.
		timer.cancel();
	}

	@Override
	public void setMuleContext(MuleContext context) {
		this.muleContext = context;
	}
}
