/*
 * Builds the chart generator for a perf4j graphing appender so that it plots only tags matching a
 * configured regular expression, with a set width, height and number of data points.
 * setGraphFilterRegex compiles the pattern at once. createChartGenerator then gives a matcher over
 * that pattern to a RegexFilteringGoogleChartGenerator, along with the local size and point limit.
 */
package com.privomex.mule.performance.log4j;

import java.util.regex.Pattern;

import org.perf4j.chart.StatisticsChartGenerator;
import org.perf4j.helpers.StatsValueRetriever;
import org.perf4j.log4j.GraphingStatisticsAppender;

/**
 * GraphingStatisticsAppender whose chart generator only graphs tags matching the GraphFilterRegex parameter, with
 * configurable width, height and maximum number of data points. Example log4j.xml:
 *
 *          <appender name="perf4jRegExFilteringGraphAppender" class="com.privomex.mule.performance.log4j.RegexFilteringGraphingStatisticsAppender">
 *              <param name="GraphFilterRegex" value="([TP])"/>
 *              <param name="GraphType" value="Mean"/>
 *          </appender>
 *
 */
public class RegexFilteringGraphingStatisticsAppender extends GraphingStatisticsAppender {
    protected Pattern regexGraphFilterPattern;
    protected String graphFilterRegex;

    /**
     * Defaults are 750 wide, 400 high and 20 data points, used unless the setters change them.
     */
    private int localGraphWidth = 750;
	private int localGraphHeight = 400;
	private int localGraphMaxDataPoints = 20;

    protected StatisticsChartGenerator createChartGenerator()
    {
        // GraphType is looked up in perf4j's default retriever map, and a name with no entry there
        // stops generator creation with a RuntimeException.
        StatsValueRetriever statsValueRetriever = StatsValueRetriever.DEFAULT_RETRIEVERS.get(getGraphType());
        if (statsValueRetriever == null)
        {
            throw new RuntimeException("Unknown GraphType: " + getGraphType() + ". " +
                    "See the StatsValueRetriever class for the list of acceptable types.");
        }
            
        RegexFilteringGoogleChartGenerator retVal = new RegexFilteringGoogleChartGenerator(statsValueRetriever);
        // When no regex has been set, no filter is given to the generator.
        if (getGraphFilterRegex() != null) {
        	// only the pattern matters here; the matcher input is a placeholder
        	retVal.setGraphingFilter(regexGraphFilterPattern.matcher("junk"));
        }
        // The local settings are read each time a generator is created, so only values set before
        // that call take effect.
        retVal.setHeight(localGraphHeight);
        retVal.setWidth(localGraphWidth);
        retVal.setMaxDataPoints(localGraphMaxDataPoints);
        return retVal;
    }

    public String getGraphFilterRegex() {
        return graphFilterRegex;
    }
    public void setGraphFilterRegex(String graphFilterRegex) {
        this.graphFilterRegex = graphFilterRegex;
        // Pattern.compile throws on invalid syntax and on null, so a bad regex fails here at
        // configuration time, and a null value cannot clear an earlier filter through this setter.
        this.regexGraphFilterPattern = Pattern.compile(graphFilterRegex);
    }

    public int getLocalGraphWidth() {
		return localGraphWidth;
	}
	public void setLocalGraphWidth(int localGraphWidth) {
		this.localGraphWidth = localGraphWidth;
	}
	public int getLocalGraphHeight() {
		return localGraphHeight;
	}
	public void setLocalGraphHeight(int localGraphHeight) {
		this.localGraphHeight = localGraphHeight;
	}
	public int getLocalGraphMaxDataPoints() {
		return localGraphMaxDataPoints;
	}
	public void setLocalGraphMaxDataPoints(int localGraphMaxDataPoints) {
		this.localGraphMaxDataPoints = localGraphMaxDataPoints;
	}
}
