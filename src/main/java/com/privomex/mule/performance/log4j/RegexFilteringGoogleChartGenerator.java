/*
 * Before the base class stores each batch, every tag the filter wholly matches is added to the
 * enabled tags, which only grow; setting a filter empties them, so only tags seen afterwards are
 * enabled.
 */
package com.privomex.mule.performance.log4j;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;

import org.perf4j.GroupedTimingStatistics;
import org.perf4j.chart.GoogleChartGenerator;
import org.perf4j.helpers.StatsValueRetriever;

/**
 * GoogleChartGenerator that graphs only the tags its graphing filter matches; without a filter
 * every tag is graphed. The data itself is kept whole.
 */
public class RegexFilteringGoogleChartGenerator extends GoogleChartGenerator {

	private Matcher graphingFilter;

	public RegexFilteringGoogleChartGenerator(StatsValueRetriever valueRetriever) {
		super(valueRetriever);
	}

	@Override
	public synchronized void appendData(GroupedTimingStatistics statistics) {
		if (graphingFilter != null) {
			Set<String> enabledTags = (getEnabledTags() == null) ? new HashSet<String>() : getEnabledTags();
			for (String tag : statistics.getStatisticsByTag().keySet()) {
				// The one Matcher is reset for each tag, which the synchronized method keeps to
				// one caller at a time.
				if (graphingFilter.reset(tag).matches()) {
					enabledTags.add(tag);
				}
			}
			setEnabledTags(enabledTags);
		}
		super.appendData(statistics);
	}

	public Matcher getGraphingFilter() {
		return graphingFilter;
	}

	public void setGraphingFilter(Matcher graphingFilter) {
		this.graphingFilter = graphingFilter;
		setEnabledTags(new HashSet<String>());
	}
}
