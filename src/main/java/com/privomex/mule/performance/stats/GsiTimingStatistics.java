package com.privomex.mule.performance.stats;

import org.perf4j.TimingStatistics;

/**
 * Timing statistics that also sort each sample into one of four duration bands.
 */
public class GsiTimingStatistics extends TimingStatistics {

	/**
	 * Any query/operation that returns in less than 2 seconds is "fast"
	 */
	public static long MAX_FAST_VALUE = 2000L;
	
	/**
	 * Any query/operation that returns in less than 5 seconds is "med"
	 */
	public static long MAX_MED_VALUE = 5000L;
	
	/**
	 * Any query/operation that returns in less than 30 seconds is "slow"
	 */
	public static long MAX_SLOW_VALUE = 30000L;
	
	// Any query/operation that returns in 30 seconds or more is a "timeout"

	private int fastCount;
	private int medCount;
	private int slowCount;
	private int timeoutCount;
	
	@Override
	public TimingStatistics addSampleTime(long elapsedTime) {
		// The base statistics are updated first, so mean and count still include every sample.
		super.addSampleTime(elapsedTime);

		// Bounds are exclusive: exactly 2000 is med, exactly 5000 is slow, and 30000 or more is a
		// timeout.
		if (elapsedTime < MAX_FAST_VALUE) {
			fastCount += 1;
		}
		else if (elapsedTime < MAX_MED_VALUE) {
			medCount += 1;
		}
		else if (elapsedTime < MAX_SLOW_VALUE) {
			slowCount += 1;
		}
		else {
			timeoutCount += 1;
		}

		return this;
	}
	
	public int getFastCount() {
		return fastCount;
	}

	public int getMedCount() {
		return medCount;
	}

	public int getSlowCount() {
		return slowCount;
	}

	public int getTimeoutCount() {
		return timeoutCount;
	}	
}
