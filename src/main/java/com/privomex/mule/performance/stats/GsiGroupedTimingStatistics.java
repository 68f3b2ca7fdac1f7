package com.privomex.mule.performance.stats;

import org.perf4j.GroupedTimingStatistics;
import org.perf4j.StopWatch;
import org.perf4j.TimingStatistics;

/**
 * Grouped statistics whose per-tag entries are GsiTimingStatistics, so every tag and rollup tag
 * also keeps fast/med/slow/timeout counts.
 */
public class GsiGroupedTimingStatistics extends GroupedTimingStatistics {
	
	@Override
    public GroupedTimingStatistics addStopWatch(StopWatch stopWatch) {
        String tag = stopWatch.getTag();
        addStopWatchToStatsByTag(tag, stopWatch);

        if (isCreateRollupStatistics()) {

            // If there is a rollup delimeter in the tag, we must also add this
            // StopWatch to all the "rollup" TimingStatistics objects
            int indexOfDot = -1;
            // Each "." in the tag adds a rollup: "A+B.OK" also counts under "A+B", and "a.b.c"
            // under "a" and "a.b".
            while ((indexOfDot = tag.indexOf('.', indexOfDot + 1)) >= 0) {
                addStopWatchToStatsByTag(tag.substring(0, indexOfDot), stopWatch);
            }
        }

        return this;
    }
	
	private void addStopWatchToStatsByTag(String tag, StopWatch stopWatch) {

        TimingStatistics stats = getStatisticsByTag().get(tag);
        if (stats == null) {
            // New tags get the Gsi subclass here; the servlet casts these values to
            // GsiTimingStatistics.
            getStatisticsByTag().put(tag, stats = new GsiTimingStatistics());
        }

        stats.addSampleTime(stopWatch.getElapsedTime());
    }

}
