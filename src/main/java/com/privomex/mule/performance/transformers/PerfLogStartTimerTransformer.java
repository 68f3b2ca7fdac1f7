/*
 * Starts timing a request. It makes sure the session holds a StopWatchManager, creating one from
 * the shared context if none is present. It then registers a new by-deployment and a new
 * by-store-id StopWatch under this timer's name. An existing manager is reused, so different
 * timers in one session share the same manager.
 */
package com.privomex.mule.performance.transformers;

import com.privomex.mule.performance.timer.StopWatchManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.api.MuleMessage;
import org.mule.api.context.MuleContextAware;
import org.mule.api.transformer.TransformerException;
import org.mule.api.transport.PropertyScope;

public class PerfLogStartTimerTransformer 
	extends AbstractPerfTimerTransformer 
    implements MuleContextAware {
	
	private Log logger = LogFactory.getLog(this.getClass());
    
	/**
	 * Create a new PerfLogStartTimerTransformer instance
	 * @param timerName the name to use when storing this timer on the session.
	 * @param performanceLoggingContext the context in which this transformer exists
	 *        (contains useful performance logging shared variables)
	 */
	public PerfLogStartTimerTransformer(String timerName,
			                            PerformanceLoggingContext performanceLoggingContext) {
	    super(timerName, performanceLoggingContext);
	}
		
	@Override
	public Object transform(MuleMessage muleMessage, String s) 
		throws TransformerException {
		if (!getPerformanceLoggingContext().isPerformanceLoggingDisabled()) {
			writeEventAndSessionToDebugLog("start: " + getTimerName(), logger);
			// Must run before the fetch below so the manager is present and the two add calls do
			// not run against null.
			checkSessionAndAddNewStopWatchManagerIfNecessary(muleMessage);
			StopWatchManager stopWatchManager = getStopWatchManagerFromMuleSession(muleMessage);
			// Both StopWatches are keyed by the same timer name that the stop transformer later
			// uses to find and remove them.
			stopWatchManager.addNewByDeploymentStopWatch(getTimerName());
			stopWatchManager.addNewByStoreIdStopWatch(getTimerName());
		}
		return muleMessage.getPayload();
	}

	private void checkSessionAndAddNewStopWatchManagerIfNecessary(MuleMessage muleMessage) {
		if (!muleSessionHasStopWatchManager(muleMessage)) {
			addNewStopWatchManagerToMuleSession(muleMessage);	
		}
	}

	/**
	 * Any non-null value under the session key counts as a manager, whatever its type.
	 */
	private boolean muleSessionHasStopWatchManager(MuleMessage muleMessage) {
		if (muleMessage.getProperty(PERF_TIMER_SESSION_ATTRIBUTE_NM, PropertyScope.SESSION) != null) {
			return true;
		}
		return false;
	}

	private void addNewStopWatchManagerToMuleSession(MuleMessage muleMessage) {
		// Each new manager receives the shared PerformanceLoggingContext.
		muleMessage.setProperty(PERF_TIMER_SESSION_ATTRIBUTE_NM, 
		                        new StopWatchManager(getPerformanceLoggingContext()), 
		                        PropertyScope.SESSION);
	}
	
}
