/*
 * Classifies an inbound request by reading three Mule expressions against the message. It stores
 * the results as transaction category, partner id and transaction name on the session's
 * StopWatchManager, then returns the payload unchanged. The manager must already be on the
 * session, normally put there by a start transformer. Without it, only an error is logged. An
 * expression whose data is missing yields a null value on the manager.
 */
package com.privomex.mule.performance.transformers;

import com.privomex.mule.performance.timer.StopWatchManager;
import com.privomex.runtime.assertion.Assert;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.api.MuleMessage;
import org.mule.api.context.MuleContextAware;
import org.mule.api.transformer.TransformerException;

/**
 * The purpose of this transformer is to classify or identify
 * an inbound service request so that stats can be aggregated
 * at the transaction/category level.  This version aggregates
 * stats at the user-organization level.
 */
public class PerfLogIdentifyRequestTransformer 
	extends AbstractPerfTimerTransformer 
	implements MuleContextAware {
	
	/**
	 * Logs under the runtime class, so a subclass logs under its own name.
	 */
	private Log logger = LogFactory.getLog(this.getClass());
	private String transactionCategoryExpression;
	private String transactionNameExpression;
	private String userOrganizationExpression;

	public PerfLogIdentifyRequestTransformer(String timerName,
			                  String transactionCategoryExpression,
			                  String transactionNameExpression,
			                  String userOrganizationExpression,
			                  PerformanceLoggingContext performanceLoggingContext) {
	    super(timerName, performanceLoggingContext);
	    // A private three-argument overload, separate from the parent's two-argument check. It
	    // runs after super, so the timer name and context are checked first.
	    validateConstructorArguments(transactionCategoryExpression, 
	    		                     transactionNameExpression, 
	    		                     userOrganizationExpression);
	    this.transactionCategoryExpression = transactionCategoryExpression;
	    this.transactionNameExpression     = transactionNameExpression;
	    this.userOrganizationExpression    = userOrganizationExpression;
	    if (logger.isDebugEnabled()) {
	    	logger.debug("initialized: timerName=" + timerName + ", transactionCategoryExpression=" + this.transactionCategoryExpression + 
	    			", transactionNameExpression=" + this.transactionNameExpression + ", userOrganizationExpression=" + this.userOrganizationExpression);
	    }
	}
		
	private void validateConstructorArguments(String transactionCategoryExpression,
                                              String transactionNameExpression,
			                                  String userOrganizationExpression) {
		Assert.assertNotBlank(transactionCategoryExpression, "transactionCategoryExpression must be configured!");
		Assert.assertNotBlank(transactionNameExpression, "transactionNameExpression must be configured!");
		Assert.assertNotBlank(userOrganizationExpression, "userOrganizationExpression must be configured!");
	}

	@Override
	public Object transform(MuleMessage muleMessage, String s) 
		throws TransformerException {
		// When the context disables performance logging, nothing is parsed or stored and the
		// payload passes straight through.
		if (!getPerformanceLoggingContext().isPerformanceLoggingDisabled()) {
			writeEventAndSessionToDebugLog("identify request: " + super.getTimerName(), logger);
			StopWatchManager mgr = getStopWatchManagerFromMuleSession(muleMessage);
			if (mgr != null) {
			    mgr.setTransactionCategory(parseMuleContextExpression(transactionCategoryExpression, muleMessage));
			    // The user-organization expression's result is stored as the manager's partner id.
			    mgr.setPartnerId(parseMuleContextExpression(userOrganizationExpression, muleMessage));
			    mgr.setTransactionName(parseMuleContextExpression(transactionNameExpression, muleMessage));
			} else {
				logger.error("No StopWatchManager found on session for timer " + super.getTimerName());
			}
		}
		// The message payload is returned unchanged in every branch.
		return muleMessage.getPayload();
	}

	
	public String getTransactionCategoryExpression() {
		return transactionCategoryExpression;
	}

	public String getTransactionNameExpression() {
		return transactionNameExpression;
	}

	public String getUserOrganizationExpression() {
		return userOrganizationExpression;
	}

}
