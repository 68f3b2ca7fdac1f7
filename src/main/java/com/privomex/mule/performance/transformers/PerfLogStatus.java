package com.privomex.mule.performance.transformers;

import java.io.Serializable;

import org.perf4j.StopWatch;

/**
 * A StopWatch with the status that its tag ends with. Kept in the Mule session inside the
 * StopWatchManager, so it is Serializable.
 */
public class PerfLogStatus implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Serialized along with the status whenever the session holding this object is.
	 */
	private StopWatch stopWatch;
	/**
	 * OK until a set-status step says otherwise.
	 */
	private String status = PerfLogSetStatusTransformer.DEFAULT_STATUS_VALUE;

	public PerfLogStatus(StopWatch stopWatch) {
		this.stopWatch = stopWatch;
	}

	public StopWatch getStopWatch() {
		return stopWatch;
	}

	public String getStatus() {
		return status;
	}

	/**
	 * No check is made: any value, null included, replaces the default.
	 */
	public void setStatus(String status) {
		this.status = status;
	}
}
