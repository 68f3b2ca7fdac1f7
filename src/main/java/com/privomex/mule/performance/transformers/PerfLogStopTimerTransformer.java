/*
 * Ends timing a request. It fetches this timer's by-deployment and by-store-id StopWatches from
 * the session manager. When both exist, it stops each one and writes the result to a log4j logger
 * whose name comes from the context. If either is missing, it writes neither and warns about each
 * absent one. In both cases the timer's StopWatches are then removed from the manager.
 */
package com.privomex.mule.performance.transformers;

import com.privomex.mule.performance.timer.StopWatchManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.Logger;
import org.mule.api.MuleMessage;
import org.mule.api.context.MuleContextAware;
import org.mule.api.transformer.TransformerException;
import org.perf4j.StopWatch;

public class PerfLogStopTimerTransformer 
	extends AbstractPerfTimerTransformer 
    implements MuleContextAware {
	
    private final Log logger = LogFactory.getLog(PerfLogStopTimerTransformer.class);
    /**
     * Looked up once at construction from the context's detail-stats logger name, so a later
     * change to that name has no effect on this instance.
     */
    private final Logger detailStatsLogger;

    /**
	 * Create a new PerfLogStopTimerTransformer instance
	 * @param timerName the name to use when storing this timer on the session.
	 * @param performanceLoggingContext the context in which this transformer exists
	 *        (contains useful performance logging shared variables)
	 */
	public PerfLogStopTimerTransformer(String timerName,
			                           PerformanceLoggingContext performanceLoggingContext) {
	    super(timerName, performanceLoggingContext);
	    detailStatsLogger = Logger.getLogger(performanceLoggingContext.getDetailStatsLoggerName());
	}

	@Override
	public Object transform(MuleMessage muleMessage, String s) 
		throws TransformerException {
		if (!getPerformanceLoggingContext().isPerformanceLoggingDisabled()) {
			writeEventAndSessionToDebugLog("stop: " + getTimerName(), logger);
			StopWatchManager stopWatchManager = getStopWatchManagerFromMuleSession(muleMessage);
			if (stopWatchManager != null) {
			    StopWatch byDeploymentTimer = 
					stopWatchManager.getByDeploymentStopWatch(getTimerName());
			    StopWatch byPartnerTimer =
					stopWatchManager.getByStoreIdStopWatch(getTimerName());
			    checkForMissingStopWatchesAndWriteToDetailsLog(byDeploymentTimer, byPartnerTimer);
			    // Runs whether or not both StopWatches were found, so a half-registered timer does
			    // not remain on the manager.
			    removeStopWatchesFromSession(stopWatchManager);
			} else {
				logger.error("No StopWatchManager found on session for timer " + getTimerName());
			}
		}
		return muleMessage.getPayload();
	}

	private void checkForMissingStopWatchesAndWriteToDetailsLog(StopWatch byDeploymentTimer, StopWatch byPartnerTimer) {
		// Both StopWatches must exist. If only one does, neither is written, which keeps the two
		// stat streams in step.
		if (noMissingStopWatches(byDeploymentTimer, byPartnerTimer)) {
			writeStopWatchesToDetailsLog(byDeploymentTimer, byPartnerTimer);
		} else {
		    warnAboutMissingStopWatches(byDeploymentTimer, byPartnerTimer);
		}
	}

	private boolean noMissingStopWatches(StopWatch byDeploymentTimer,
			StopWatch byPartnerTimer) {
		if (byDeploymentTimer != null && byPartnerTimer != null) {
			return true;
		}
		return false;
	}

	private void writeStopWatchesToDetailsLog(StopWatch byDeploymentTimer,
			StopWatch byPartnerTimer) {
		// The perf4j stop() call ends timing and returns the formatted log string that is passed
		// to info.
		detailStatsLogger.info(byDeploymentTimer.stop());
		detailStatsLogger.info(byPartnerTimer.stop());
	}

	private void warnAboutMissingStopWatches(StopWatch byDeploymentTimer, StopWatch byPartnerTimer) {
		// With warn logging off, the per-StopWatch checks are skipped entirely.
		if (logger.isWarnEnabled()) {
			warnIfStopWatchMissing(byDeploymentTimer, "By-deployment");
			warnIfStopWatchMissing(byPartnerTimer, "By-partner");
		}
	}

	private void warnIfStopWatchMissing(StopWatch stopWatch, String stopWatchDesc) {
		if (stopWatch == null) {
			logger.warn(stopWatchDesc + " StopWatch missing for timer " + getTimerName());
		}
	}

	private void removeStopWatchesFromSession(StopWatchManager stopWatchManager) {
		// Removes entries under the same timer name the start transformer used to add them.
		stopWatchManager.removeByDeploymentStopWatch(getTimerName());	
		stopWatchManager.removeByStoreIdStopWatch(getTimerName());	
	}

}
