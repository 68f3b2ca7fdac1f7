/*
 * parseTimingStatsConfig is called once per column name; the four extra names get a retriever that
 * writes one count from GsiTimingStatistics, and every other name goes to the base class.
 */
package com.privomex.mule.performance.log4j;

import com.privomex.mule.performance.stats.GsiTimingStatistics;

import org.perf4j.TimingStatistics;
import org.perf4j.helpers.GroupedTimingStatisticsCsvFormatter;

/**
 * CSV formatter that also knows the columns fast, med, slow and timeout, read from
 * GsiTimingStatistics; other statistics give 0 in those columns.
 */
public class GsiGroupedTimingStatisticsCsvFormatter extends GroupedTimingStatisticsCsvFormatter {

	public GsiGroupedTimingStatisticsCsvFormatter(boolean pivot, String columns) {
		super(pivot, columns);
	}

	@Override
	protected TimingStatsValueRetriever parseTimingStatsConfig(final String config) {
		if (!"fast".equals(config) && !"med".equals(config) && !"slow".equals(config) && !"timeout".equals(config)) {
			return super.parseTimingStatsConfig(config);
		}
		return new TimingStatsValueRetriever() {
			public void appendValue(String tag, String start, String stop, long windowLength,
					TimingStatistics stats, StringBuilder toAppend) {
				int count = 0;
				// Statistics of another type leave count at 0, so the column still gets a value.
				if (stats instanceof GsiTimingStatistics) {
					GsiTimingStatistics gsiStats = (GsiTimingStatistics) stats;
					if ("fast".equals(config)) {
						count = gsiStats.getFastCount();
					} else if ("med".equals(config)) {
						count = gsiStats.getMedCount();
					} else if ("slow".equals(config)) {
						count = gsiStats.getSlowCount();
					} else {
						// Only "timeout" gets here, since the retriever is made just for the four
						// names checked above.
						count = gsiStats.getTimeoutCount();
					}
				}
				toAppend.append(count);
			}
		};
	}
}
