/*
 * Base class for Mule transformers that time requests with perf4j StopWatches kept on the Mule
 * session. The constructor checks the timer name and each required PerformanceLoggingContext field
 * through Assert before storing anything. Subclasses share one StopWatchManager, stored as a
 * session property under PERF_TIMER_SESSION_ATTRIBUTE_NM and read back with
 * getStopWatchManagerFromMuleSession. Mule must call setMuleContext before any expression is
 * parsed. The tag builders join context fields and caller values with "." into hierarchical stat
 * names.
 */
package com.privomex.mule.performance.transformers;

import com.privomex.mule.performance.timer.StopWatchManager;
import com.privomex.runtime.assertion.Assert;

import org.apache.commons.logging.Log;
import org.mule.RequestContext;
import org.mule.api.MuleContext;
import org.mule.api.MuleMessage;
import org.mule.api.context.MuleContextAware;
import org.mule.api.expression.RequiredValueException;
import org.mule.api.transformer.TransformerException;
import org.mule.api.transport.PropertyScope;
import org.mule.transformer.AbstractMessageAwareTransformer;
import org.perf4j.StopWatch;

public abstract class AbstractPerfTimerTransformer
	extends AbstractMessageAwareTransformer 
	implements MuleContextAware {
    
	/**
	 * Session property key under which the shared StopWatchManager is stored and looked up by
	 * every subclass.
	 */
	public static final String PERF_TIMER_SESSION_ATTRIBUTE_NM = "PERF_TIMER_SESSION_ATTRIBUTE";
	/**
	 * Separator placed between each segment of a stat tag and before a status suffix.
	 */
	public static final String DELIM = ".";
	
	private MuleContext muleContext;
	private PerformanceLoggingContext performanceLoggingContext;
	private String timerName;
	/**
	 * Defaults to false, so isPerformanceTimingEnabled reports true until the setter is called.
	 */
	private boolean disablePerformanceTiming = false;
	
	protected AbstractPerfTimerTransformer(String timerName, 
	                                       PerformanceLoggingContext performanceLoggingContext) {
		// Validation runs before any field is assigned, so a failed check leaves no half-built
		// instance in use.
		validateConstructorArguments(timerName, performanceLoggingContext);
	    this.timerName = timerName;
		this.performanceLoggingContext = performanceLoggingContext;
	}
	
	/**
	 * Implementers of this class must override the transform method, 
	 * creating a StopWatch object on the first transform in a given session 
	 * and stopping that same StopWatch later on in the session.
	 */
	@Override
	public abstract Object transform(MuleMessage muleMessage, String s) 
		throws TransformerException;
	
	/**
	 * Protected and called from the constructor, so an override here runs before this class's
	 * fields are set.
	 */
	protected void validateConstructorArguments(String timerName, PerformanceLoggingContext performanceLoggingContext) {
		Assert.assertNotBlank(timerName, "timerName must be configured!");
		validatePerformanceLoggingContext(performanceLoggingContext);
	}
	
	protected void validatePerformanceLoggingContext(PerformanceLoggingContext performanceLoggingContext) {
		Assert.assertNotNull(performanceLoggingContext, "performanceLoggingContext must be configured!");
		Assert.assertNotBlank(performanceLoggingContext.getDataCenter(), "dataCenter must be configured in performanceLoggingContext!");
		Assert.assertNotBlank(performanceLoggingContext.getHostName(), "hostname must be configured in performanceLoggingContext!");
		Assert.assertNotBlank(performanceLoggingContext.getRegion(), "region must be configured in performanceLoggingContext!");
		Assert.assertNotBlank(performanceLoggingContext.getRootNodeOfStatsByDeployment(), "rootNodeOfStatsByDeployment must be configured in performanceLoggingContext!");
		Assert.assertNotBlank(performanceLoggingContext.getRootNodeOfStatsByOrganization(), "rootNodeOfStatsByOrganization must be configured in performanceLoggingContext!");
		Assert.assertNotBlank(performanceLoggingContext.getServiceName(), "serviceName must be configured in performanceLoggingContext!");
	}

	/**
	 * Uses the MuleContext injected through setMuleContext. Returns null when the expression is
	 * null, or when Mule raises RequiredValueException because the message lacks the expression's
	 * data.
	 */
	protected String parseMuleContextExpression(String expression, MuleMessage muleMessage) {
		String ret = null;
		if (expression != null) {
		    try {
			    ret = muleContext.getExpressionManager().parse(expression, muleMessage, false);
		    } catch (RequiredValueException e) {
		    	//the expression's required data is not available; return null in that case.
		    }
		}
		return ret;
	}
	
	protected String buildByUserOrganizationStopWatchTag(String transactionCategory, String transactionName, 
			                          String userOrganization) {
		// With root "org", service "orders", category "retail", name "submit" and organization
		// "acme", this gives "org.orders.retail.submit.acme".
		return performanceLoggingContext.getRootNodeOfStatsByOrganization()
				+ DELIM + performanceLoggingContext.getServiceName()
				+ DELIM + transactionCategory
				+ DELIM + transactionName
				+ DELIM + userOrganization;
	}
	
	protected String buildByUserOrganizationStopWatchTag() {
		//hierarchical tag
		return performanceLoggingContext.getRootNodeOfStatsByOrganization()
								    + DELIM + timerName;
	}

	/**
	 * With root "dep", service "orders", category "retail", name "submit", region "east", data
	 * center "dc1" and host "h1", this gives "dep.orders.retail.submit.east.dc1.h1".
	 */
	protected String buildByDeploymentStopWatchTag(String transactionCategory, String transactionName) {
		return performanceLoggingContext.getRootNodeOfStatsByDeployment()
				+ DELIM + performanceLoggingContext.getServiceName()
				+ DELIM + transactionCategory
				+ DELIM + transactionName
				+ DELIM + performanceLoggingContext.getRegion()
				+ DELIM + performanceLoggingContext.getDataCenter()
				+ DELIM + performanceLoggingContext.getHostName();
	}

	protected String buildByDeploymentStopWatchTag() {
		//hierarchical tag
		return performanceLoggingContext.getRootNodeOfStatsByDeployment()
		                               + DELIM + timerName;
	}
	
	public PerformanceLoggingContext getPerformanceLoggingContext() {
		return performanceLoggingContext;
	}
	
	public void setMuleContext(MuleContext context) {
		this.muleContext = context;
	}

	public String getTimerName() {
		return timerName;
	}
	
	public void setDisablePerformanceTiming(boolean disablePerformanceTiming) {
		this.disablePerformanceTiming = disablePerformanceTiming;
	}
	
	/**
	 * Returns the inverse of disablePerformanceTiming.
	 */
	protected boolean isPerformanceTimingEnabled() {
		return !disablePerformanceTiming;
	}
	
	/**
	 * Changes the StopWatch in place by appending "." and the status, so tag "dep.t1" with status
	 * "OK" becomes "dep.t1.OK". Each further call appends another suffix.
	 */
	protected StopWatch fetchStopWatchWithCloseTag(PerfLogStatus perfLogStatus) {
		StopWatch stopWatch = perfLogStatus.getStopWatch();
		stopWatch.setTag(stopWatch.getTag() + DELIM + perfLogStatus.getStatus());
		return stopWatch;
	}
	
	protected StopWatchManager getStopWatchManagerFromMuleSession(MuleMessage muleMessage) {
		// Returns the cast session value. Callers treat null as no manager on the session, and a
		// value of another type under this key would fail the cast.
		return (StopWatchManager)muleMessage.getProperty(PERF_TIMER_SESSION_ATTRIBUTE_NM, PropertyScope.SESSION);
	}
	
    protected void writeEventAndSessionToDebugLog(String name, Log myLogger) {
		// The debug guard skips building the string and reading the current event and session from
		// RequestContext when debug logging is off.
		if (myLogger.isDebugEnabled()) {
			myLogger.debug("transform (" + name + "): event=" + RequestContext.getEvent().getId() + 
					", session=" + RequestContext.getEventContext().getSession().getId());
		}
    }
	
}
