/*
 * Extends a perf4j coalescing statistics appender so that configuration can supply its downstream
 * appenders as a list, and so that its internal generic appender is a Gsi variant.
 * setDownstreamAppenders detaches the current appenders and attaches the new ones in list order.
 * The overridden factory method supplies the generic appender.
 */
package com.privomex.mule.performance.log4j;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.Appender;
import org.perf4j.helpers.GenericAsyncCoalescingStatisticsAppender;
import org.perf4j.log4j.AsyncCoalescingStatisticsAppender;

/**
 * AsyncCoalescingStatisticsAppender whose downstream appenders can be set as a list, replacing any already attached,
 * and which coalesces through a GsiGenericAsyncCoalescingStatisticsAppender.
 *
 */
public class GsiAsyncCoalescingStatisticsAppender extends AsyncCoalescingStatisticsAppender {
	private final Log logger = LogFactory.getLog(this.getClass());
	
	public void setDownstreamAppenders(List<Appender> downstreamAppenders) {
		if (logger.isDebugEnabled()) {
			logger.debug("setDownstreamAppenders: adding "
					+ (downstreamAppenders == null ? 0 : downstreamAppenders.size())
					+ " downstream appenders");
		}
		// A null list leaves the existing appenders attached, while an empty list removes all of
		// them and attaches none.
		if (downstreamAppenders != null) {
			removeAllAppenders();
			for (Appender appender : downstreamAppenders) {
				if (logger.isTraceEnabled()) {
					logger.trace("setDownstreamAppenders: adding " + appender
							+ "...");
				}
				addAppender(appender);
			}
		}
	}

	/* (non-Javadoc)
	 * @see org.perf4j.log4j.AsyncCoalescingStatisticsAppender#newGenericAsyncCoalescingStatisticsAppender()
	 */
	@Override
	protected GenericAsyncCoalescingStatisticsAppender newGenericAsyncCoalescingStatisticsAppender() {
		// Returns the Gsi subclass where the parent would create its own generic appender.
		return new GsiGenericAsyncCoalescingStatisticsAppender();
	}

}
