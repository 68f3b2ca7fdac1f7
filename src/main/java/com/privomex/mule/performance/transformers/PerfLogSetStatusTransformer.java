package com.privomex.mule.performance.transformers;

import com.privomex.mule.performance.timer.StopWatchManager;
import com.privomex.runtime.assertion.Assert;

import org.apache.commons.lang.StringUtils;
import org.mule.api.MuleMessage;
import org.mule.api.transformer.TransformerException;

/**
 * The sole purpose for this class is to provide 
 * a way to set a transaction status for the use of writing
 * successes and errors to the perf4j logger.
 */
public class PerfLogSetStatusTransformer extends AbstractPerfTimerTransformer {

	/**
	 * Used when the status expression yields null or blank, so a status is always recorded.
	 */
	public static final String DEFAULT_STATUS_VALUE = "OK";
	private String transactionStatusExpression;
	
	/**
	 * Create a new PerfLogSetStatusTransformer instance
	 * @param timerName the name to use when storing this timer on the session.
	 * @param transactionStatusExpression an expression to extract the transaction 
	 *        status from the message; a blank result falls back to OK.
	 * @param performanceLoggingContext the context in which this transformer exists
	 *        (contains useful performance logging shared variables)
	 */
	public PerfLogSetStatusTransformer(String timerName, String transactionStatusExpression, 
			                           PerformanceLoggingContext performanceLoggingContext) {
		super(timerName, performanceLoggingContext);
		// Only the expression must be non-blank. Its result may be blank and falls back to
		// DEFAULT_STATUS_VALUE.
		Assert.assertNotBlank(transactionStatusExpression, "Transaction status expression must be configured!");
		this.transactionStatusExpression = transactionStatusExpression;
	}
	
	@Override
	public Object transform(MuleMessage muleMessage, String s) 
		throws TransformerException {
		if (!getPerformanceLoggingContext().isPerformanceLoggingDisabled()) {
			writeEventAndSessionToDebugLog("set status: " + getTimerName(), logger);
			String transactionStatusValue = 
					parseMuleContextExpression(transactionStatusExpression, muleMessage);
			// isBlank also covers the null that parseMuleContextExpression returns for missing
			// data.
			if (StringUtils.isBlank(transactionStatusValue)) {
			    transactionStatusValue = DEFAULT_STATUS_VALUE;
			}
			StopWatchManager stopWatchManager = getStopWatchManagerFromMuleSession(muleMessage);
			if (stopWatchManager != null) {
				// Both the by-deployment and by-store-id watches for this timer get the same
				// status.
				stopWatchManager.setByDeploymentStopWatchStatus(getTimerName(), transactionStatusValue);
				stopWatchManager.setByStoreIdStopWatchStatus(getTimerName(), transactionStatusValue);
			} else {
			    logger.error("No StopWatchManager found on session for timer " + getTimerName());
			}
		}
		return muleMessage.getPayload();
	}

}
