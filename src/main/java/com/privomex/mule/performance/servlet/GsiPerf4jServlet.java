/*
 * Draws each named chart as an HTML fragment with bucket totals underneath. writeChart casts the
 * generator to RegexFilteringGoogleChartGenerator and walks every grouped-statistics set it holds.
 * From each GsiGroupedTimingStatistics it takes the statistics of one tag matched by the graphing
 * filter and adds that tag's fast, medium, slow and timeout counts into four running totals. It
 * then prints the name, the chart image and the totals, or an unknown-name line when there is no
 * chart URL.
 */
package com.privomex.mule.performance.servlet;

import com.privomex.mule.performance.log4j.RegexFilteringGoogleChartGenerator;
import com.privomex.mule.performance.stats.GsiGroupedTimingStatistics;
import com.privomex.mule.performance.stats.GsiTimingStatistics;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.perf4j.GroupedTimingStatistics;
import org.perf4j.TimingStatistics;
import org.perf4j.chart.StatisticsChartGenerator;
import org.perf4j.log4j.servlet.GraphingServlet;

/**
 * Overrides the main Perf4j graphing servlet so that each chart is followed by the fast, medium, slow and
 * timeout counts of the first tag matching the chart's graphing filter in each set of grouped statistics.
 */
public class GsiPerf4jServlet extends GraphingServlet {

	@Override
	protected void writeChart(final String name, StatisticsChartGenerator chartGenerator, HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		
		response.getWriter().println("<br><br>");
		
		int fastCount = 0;
		int medCount = 0;
		int slowCount = 0;
		int timeoutCount = 0;
		
		// The generator must be a RegexFilteringGoogleChartGenerator or null; any other type fails
		// here with a ClassCastException.
		RegexFilteringGoogleChartGenerator regexChartGenerator = (RegexFilteringGoogleChartGenerator)chartGenerator;

		List<GroupedTimingStatistics> stats = (regexChartGenerator == null)
				? Collections.<GroupedTimingStatistics>emptyList() : regexChartGenerator.getData();

		for (GroupedTimingStatistics stat : stats) {
			if (stat instanceof GsiGroupedTimingStatistics) {
				
				Map<String, TimingStatistics> statsByTag = stat.getStatisticsByTag();
				GsiTimingStatistics timingStats = null;
				Matcher filter = regexChartGenerator.getGraphingFilter();

				for (Map.Entry<String, TimingStatistics> tagWithData : statsByTag.entrySet()) {
					// reset rebinds the shared matcher to this tag, and matches needs the whole
					// tag to fit the pattern, not just a part of it.
					filter.reset(tagWithData.getKey());
					
					if (filter.matches()) {
						// The cast holds for entries created by GsiGroupedTimingStatistics, which
						// stores a GsiTimingStatistics for each tag.
						timingStats = (GsiTimingStatistics) tagWithData.getValue();
						break;
					}
				}

				if (timingStats != null) {
					fastCount += timingStats.getFastCount();
					medCount += timingStats.getMedCount();
					slowCount += timingStats.getSlowCount();
					timeoutCount += timingStats.getTimeoutCount();
				}
			}			
		}

		// With no URL, the totals gathered above are not printed.
		final String chartUrl = (chartGenerator == null) ? null : chartGenerator.getChartUrl();

		if (chartUrl != null) {
			response.getWriter().println("<b>" + StringEscapeUtils.escapeHtml(name) + "</b><br>");
			response.getWriter().println("<img src=\"" + StringEscapeUtils.escapeHtml(chartUrl) + "\">");
			response.getWriter().println("<br/>Fast: " + fastCount + " Med: " + medCount + " Slow: " + slowCount + " Timeout: " + timeoutCount);
		}
		else {
			response.getWriter().println("<b>Unknown graph name: " + StringEscapeUtils.escapeHtml(name) + "</b><br>");
		}
	}
}
