package com.privomex.mule.performance.transformers;

import com.privomex.mule.performance.log4j.GsiAsyncCoalescingStatisticsAppender;
import com.privomex.mule.performance.log4j.GsiStatisticsCsvLayout;
import com.privomex.mule.performance.log4j.RegexFilteringGraphingStatisticsAppender;
import com.privomex.mule.performance.stats.GsiTimingStatistics;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.UUID;

import lombok.SneakyThrows;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.perf4j.log4j.GraphingStatisticsAppender;
import org.perf4j.log4j.StatisticsCsvLayout;

/**
 * Configuration object for the performance logging subsystem. It sets up the detail
 * statistics logger and the summary statistics and graphing appenders attached to it.
 * The majority of the configuration properties are optional; the &lt;serviceName&gt;,
 * &lt;region&gt;, and &lt;dataCenter&gt; properties are recommended to be set.
 * Configuration settings are taken in through the setters.
 */
public class PerformanceLoggingContext {
    /**
     * Regex matching every tag, used for the default graphs when no filtered graphs are configured.
     */
    private static final String DEFAULT_GRAPH_REGEX = ".*";
    /**
     * Default time slice for the rollup stats, one minute in milliseconds.
     */
    private static final int DEFAULT_SUMMARY_STATS_TIME_SLICE = 60000;
    /**
     * The default hostname to use in case we are unable to acquire the value from the host OS.
     */
    private static final String DEFAULT_HOSTNAME="localhost";
    /**
     * Default Root Node for the organizational rollup summary bucket.
     */
    public static final String DEFAULT_BY_ORG_ROOT_NODE = "O";
    /**
     * Default Root Node for the deployment rollup summary bucket.
     */
    public static final String DEFAULT_BY_DEPLOYMENT_ROOT_NODE = "D";
    /**
     * Perf4j graph types we are using.
     */
    protected static final String PERF4J_CHART_TIME_AVG = "Mean";
    /**
     * These strings are passed to setGraphType, so they must stay equal to the graph type names
     * perf4j recognises.
     */
    protected static final String PERF4J_CHART_TIME_TPS = "TPS";
    /**
     * Default Detail Stats Logger Name to use if one is not configured.
     */
    public static final String DEFAULT_DETAILED_STATS_LOGGER = "com.privomex.mule.performance.DetailedStats";
    /**
     * Default name for the Throughput graph, if one is not configured.
     */
    public static final String DEFAULT_GRAPHINGSTATS_TPS_LOGGER_NAME = "TPS";
    /**
     * Default name for the Average Time graph, if one is not configured.
     */
    public static final String DEFAULT_GRAPHINGSTATS_AVG_LOGGER_NAME = "AVG_TIME";
    /**
     * The name of the service or application we are creating performance statistical
     * rollup logging for. Used as the summary stats appender name.
     */
    private String serviceName;
    /**
     * The region where this instance of the service is running.
     */
    private String region;
    /**
     * The data center where this instance of the service is running.
     */
    private String dataCenter;
    /**
     * The unqualified hostname of the server this Mule app instance is running on.
     * Looked up from the host, defaulting to "localhost".
     */
    private String hostName;
    /**
     * Width of each perf4j performance graph that is generated locally, in pixels. Optional.
     * Defaults to 750 pixels
     */
    private int localGraphWidth = 750;
    /**
     * Height of each perf4j performance graph that is generated locally, in pixels.
     * Optional.  Defaults to 400 pixels
     */
    private int localGraphHeight = 400;
    /**
     * Maximum number of stat points per graph. Optional. Defaults to 20 data points per graph.
     */
    private int localGraphMaxDataPoints = 20;
    /**
     * Root node of the statistics grouped by deployment. Defaults to "D".
     */
    private String rootNodeOfStatsByDeployment=DEFAULT_BY_DEPLOYMENT_ROOT_NODE;

    /**
     * Root node of the statistics grouped by organization. Defaults to "O".
     */
    private String rootNodeOfStatsByOrganization=DEFAULT_BY_ORG_ROOT_NODE;
    /**
     * When <code>true</code> performance logging is NOT activated.
     * Optional.  <code>false</code> by default.
     */
    private boolean performanceLoggingDisabled = false;
    /**
     * When <code>true</code> Summarized Statistics &amp; Graphing logging to the summary statistical perf4j file and summary stats appenders
     * is NOT performed.  Optional. False by Default.
     */
    private boolean sumarayStatisticsCacluationDisabled = false;

    //========================================================================
    // Summary Stats File Logging Related Settings
    //========================================================================

    /**
     * The name of the log file to write summarized statistics to.
     * Defaults to "performance-summary-statistics.log".
     * Optional.
     */
    private String summaryStatisticsLogFileName = "performance-summary-statistics.log";

    /**
     * Date pattern for when we archive off a perf-summary-stats
     * log file and start a new one.
     * Defaults to: "'.'yyyy-MM-dd-HH-mm"
     * Optional.
     */
    private String sumarayStatisticsLogDatePattern = "'.'yyyy-MM-dd-HH-mm";

    /**
     * Time slices, in ms for calculating the summarized rollup statistics to be logged
     * to log4j much, much less often than the individual performance statistics appender.  Defaults to
     * 60000 ms (60 secs / 1 minute).
     * Optional.
     */
    private long summaryStatisticsTimeSlice = DEFAULT_SUMMARY_STATS_TIME_SLICE;

    /**
     * Log4j Logger to log Detailed performance statistical data points to.
     * Optional - defaults to: DEFAULT_DETAILED_STATS_LOGGER.
     */
    private String detailStatsLoggerName = DEFAULT_DETAILED_STATS_LOGGER;
    /**
     * Name of the TPS/Transactions-Per-Second graph used when no filtered graphs are configured.
     * Optional - defaults to: DEFAULT_GRAPHINGSTATS_TPS_LOGGER_NAME
     */
    private String graphingStatsTpsLoggerName = DEFAULT_GRAPHINGSTATS_TPS_LOGGER_NAME;
    /**
     * Name of the average response time graph used when no filtered graphs are configured.
     * Optional - defaults to: DEFAULT_GRAPHINGSTATS_AVG_LOGGER_NAME
     */
    private String graphingStatsAvgLoggerName = DEFAULT_GRAPHINGSTATS_AVG_LOGGER_NAME;
    /**
     * Number of data points per graph. Optional.
     * Defaults to 20.
     */
    private int dataPointsPerGraph = 20;

    /**
     * Asynchronous Statistics Appender for the Detailed Stats logger.
     */
    private GsiAsyncCoalescingStatisticsAppender asyncCoalescingStatisticsAppender;

    /**
     * Named filtered graphs, mapping graph name to filtering regex.
     * If not set, the default graph names with a match-all regex are used.
     * Optional.
     */
    protected Map<String, String> filteredGraphs;

    /**
     * An instance logger, created per context.
     */
    private final Log logger = LogFactory.getLog(PerformanceLoggingContext.class);

    public PerformanceLoggingContext() {
        super();
        // The hostname is resolved once, at construction, and there is no setter for it.
        initializeHostname();
    }

    /**
     * Initialize/detect the hostname of this server we are running on. 
     */
    private void initializeHostname() {
        try {
            this.hostName = PerformanceLoggingContext.unqualifiedLocalHostname();
        } catch (UnknownHostException e) {
            this.logger.warn("<init>: unable to determine local hostname! Using default of 'localhost'", e);
            // Falls back so the hostname is never null after construction.
            this.hostName = DEFAULT_HOSTNAME;
        }
    }

    /**
     * Returns the hostname of the current server, cut down to its unqualified
     * hostname (the part before the first period).
     * @return unqualified hostname
     * @throws UnknownHostException if the local hostname cannot be determined
     */
    public static String unqualifiedLocalHostname() throws UnknownHostException {
        // This can throw UnknownHostException when the local host name cannot be resolved. The
        // constructor catches it.
        String localHostname = InetAddress.getLocalHost().getHostName();
        String ret = localHostname;
        // get just the part up to the first period
        int indexOfFirstPeriod = localHostname.indexOf(".");
        // Example: "app01.east.example.com" becomes "app01". A name with no period is returned
        // whole.
        if (indexOfFirstPeriod > -1) {
            ret = localHostname.substring(0, indexOfFirstPeriod);
        }
        return ret;
    }

    /**
     * @return The name of the service or application we are creating performance statistical
     * rollup logging for.
     */
    public String getServiceName() {
        return this.serviceName;
    }

    /**
     * Sets the name of the service or application we are creating performance statistical
     * rollup logging for.
     */
    public void setServiceName(String serviceName) {
        // A blank value makes the summary appender name a random UUID.
        this.serviceName = serviceName;
    }

    /**
     * @return The region where this instance of the service is running.
     */
    public String getRegion() {
        return this.region;
    }

    /**
     * Sets the region where this instance of the service is running.
     */
    public void setRegion(String region) {
        this.region = region;
    }

    /**
     * @return The data center where this instance of the service is running.
     */
    public String getDataCenter() {
        return this.dataCenter;
    }

    /**
     * Sets the data center where this instance of the service is running
     */
    public void setDataCenter(String dataCenter) {
        this.dataCenter = dataCenter;
    }

    /**
     * @return The hostname of the server this Mule appplication instance is running on, looked up
     * from the underlying host, if possible. 
     */
    public String getHostName() {
        return this.hostName;
    }

    /**
     * @return Root node of stats by deployment.
     */
    public String getRootNodeOfStatsByDeployment() {
        return rootNodeOfStatsByDeployment;
    }

    /** 
     * Sets the node/rollup to use for the local/deployment server oriented performance stats.
     * Optional. Defaults to "D".
     */
    public void setRootNodeOfStatsByDeployment(String rootNodeOfStatsByDeployment) {
        this.rootNodeOfStatsByDeployment = rootNodeOfStatsByDeployment;
    }

    /**
     * @return Root Node of the organizational rollup summary bucket.
     */
    public String getRootNodeOfStatsByOrganization() {
        return rootNodeOfStatsByOrganization;
    }

    /**
     * @param rootNodeOfStatsByOrganization Root Node of the organizational rollup summary bucket.
     */
    public void setRootNodeOfStatsByOrganization(String rootNodeOfStatsByOrganization) {
        this.rootNodeOfStatsByOrganization = rootNodeOfStatsByOrganization;
    }

    /**
     * Returns whether or not performance logging is NOT active. 
     * @return <code>true</code> when performance logging is not activated.  Optional.
     * <code>false</code> by default.
     */
    public boolean isPerformanceLoggingDisabled() {
        return performanceLoggingDisabled;
    }

    /**
     * Set performance logging to not be active.  Optional.  <code>false</code> by default.
     * @param performanceLoggingDisabled <code>true</code> when performance logging is not activated.
     */
    public void setPerformanceLoggingDisabled(boolean performanceLoggingDisabled) {
        this.performanceLoggingDisabled = performanceLoggingDisabled;
    }

    /**
     * @return Whether or not our Summarized/Rollup Statistics &amp; Graphing summarized file and appenders are disabled.
     */
    public boolean isSumarayStatisticsCacluationDisabled() {
        return sumarayStatisticsCacluationDisabled;
    }

    /**
     * @param sumarayStatisticsCacluationDisabled Whether or not our Summarized/Rollup Statistics &amp; Graphing summarized file and appenders are disabled.  Optional. False by Default.
     */
    public void setSumarayStatisticsCacluationDisabled(
            boolean sumarayStatisticsCacluationDisabled) {
        this.sumarayStatisticsCacluationDisabled = sumarayStatisticsCacluationDisabled;
    }

    /**
     * @return The name of the log file to write summarized statistics to.
     * Defaults to "performance-summary-statistics.log"
     */
    public String getSummaryStatisticsLogFileName() {
        return summaryStatisticsLogFileName;
    }

    /**
     * @param summaryStatisticsLogFileName The name of the log file to write summarized statistics to.
     * Defaults to "performance-summary-statistics.log".  Optional.
     */
    public void setSummaryStatisticsLogFileName(String summaryStatisticsLogFileName) {
        // Must be set before initialize(); it is read when the file appender is built.
        this.summaryStatisticsLogFileName = summaryStatisticsLogFileName;
    }

    /**
     * @return Date pattern for when we archive off a perf-summary-stats
     * log file and start a new one.
     * Defaults to: "'.'yyyy-MM-dd-HH-mm"
     */
    public String getSumarayStatisticsLogDatePattern() {
        return sumarayStatisticsLogDatePattern;
    }

    /**
     * Date pattern for when we archive off a perf-summary-stats
     * log file and start a new one.
     * Defaults to: "'.'yyyy-MM-dd-HH-mm".  Optional.
     */
    public void setSumarayStatisticsLogDatePattern(String sumarayStatisticsLogDatePattern) {
        this.sumarayStatisticsLogDatePattern = sumarayStatisticsLogDatePattern;
    }

    /**
     * @return Time slices, in ms for calculating the summarized rollup statistics to be logged
     * to log4j much, much less often than the individual performance statistics appender.
     */
    public long getSummaryStatisticsTimeSlice() {
        return summaryStatisticsTimeSlice;
    }

    /**
     * Sets the Summary/Rollup Statistics Time Slice duration time value,
     * in ms for calculating the summarized rollup statistics to be logged to log4j much, much less often than the individual performance statistics appender.
     * Defaults to 60000 ms (60 seconds / 1 minute).
     * Optional.
     */
    public void setSummaryStatisticsTimeSlice(long summaryStatisticsTimeSlice) {
        // Must be set before initialize(); the value is copied into the appender at build time.
        this.summaryStatisticsTimeSlice = summaryStatisticsTimeSlice;
    }

    /**
     * Null until initialize() builds the summary appender.
     */
    public GsiAsyncCoalescingStatisticsAppender getAsyncCoalescingStatisticsAppender() {
        return asyncCoalescingStatisticsAppender;
    }

    public String getDetailStatsLoggerName() {
        return detailStatsLoggerName;
    }

    /**
     * Must be set before initialize(), and left unchanged until close().
     */
    public void setDetailStatsLoggerName(String detailStatsLoggerName) {
        this.detailStatsLoggerName = detailStatsLoggerName;
    }

    /**
     * Called after all mutator methods have been invoked.
     * This method invokes, unless {@link #isPerformanceLoggingDisabled()} is <code>true</code>:
     * <ol>
     * <li>{@link #initializeDetailStatisticsLog()}</li>
     * <li>{@link #buildAndActivateAsyncCoalescingStatisticsAppender()} - if {@link #isSumarayStatisticsCacluationDisabled()} is not <code>true</code></li>
     * <li>{@link #addAsyncCoalescingStatsAppenderToDetailStatsLogger()} - if {@link #isSumarayStatisticsCacluationDisabled()} is not <code>true</code></li>
     * </ol>
     */
    public void initialize() {
        // if we have NOT configured to disable Performance logging:
        if (!isPerformanceLoggingDisabled()) {
            // The detail logger is set up even when summary statistics are disabled, so its level
            // and additivity still change.
            initializeDetailStatisticsLog();

            // if we have NOT configured to disable Summary stats logging:
            if (!isSumarayStatisticsCacluationDisabled()) {
                buildAndActivateAsyncCoalescingStatisticsAppender();
                // Must run after the appender is built, because it attaches the current field
                // value. When summary statistics are disabled, neither call runs and the field
                // stays null. close() relies on that null to skip removal.
                this.addAsyncCoalescingStatsAppenderToDetailStatsLogger();
            }
        }
    }

    /**
     * Builds and activates the Async. Coalescing Statistics Appender.
     */
    private void buildAndActivateAsyncCoalescingStatisticsAppender() {
        // build and configure our Asynchronous Statistics Coalescing Appender that will aggregate and consolidate all of our individual detailed statistical logger messages
        // before outputting new/aggregate consolidated performance data points
        this.asyncCoalescingStatisticsAppender = new GsiAsyncCoalescingStatisticsAppender();
        // Rollup statistics are requested so that aggregated entries are produced in addition to
        // the per-tag ones.
        this.asyncCoalescingStatisticsAppender.setCreateRollupStatistics(true);
        // The parser is given by class name as a string, so a wrong name shows up only at run
        // time.
        this.asyncCoalescingStatisticsAppender.setStopWatchParserClassName("org.perf4j.helpers.StopWatchParser");
        // In milliseconds. The default of 60000 gives one rollup every minute.
        this.asyncCoalescingStatisticsAppender.setTimeSlice(summaryStatisticsTimeSlice);
        // The name is set before the children are added and before activation.
        this.asyncCoalescingStatisticsAppender.setName(calculateSummaryStatsAppenderName());
        // build via code our perf4j appender for all of our default perf4j summary logging
        DailyRollingFileAppender summaryStatsLogFileAppender = buildAndActivateDailyRollingFileAppender(this.buildAndActivateStatisticsCsvLayout());
        this.asyncCoalescingStatisticsAppender.addAppender(summaryStatsLogFileAppender);

        // loop through and add a graphing statistics appender for each of our organizational definitions.
        if (this.filteredGraphs != null) {
            // Each entry adds two graphers, so N named graphs yield 2N graphing appenders plus the
            // file appender. The attach order follows the map's iteration order. An empty,
            // non-null map yields no graphers at all, not the defaults.
            for (String graphName : this.filteredGraphs.keySet()) {
                // get the regex for the named graph/organization
                String regex = this.filteredGraphs.get(graphName);
                // and since we have a graph organization name, generate 2 things: an Average Response time graph, and a Throughput graph.
                // add Avg. Response Time grapher to our async coalescing appender
                this.asyncCoalescingStatisticsAppender.addAppender(this.buildAndActivateAvgTimingGraphingStatisticsAppender(graphName, regex));
                // add TPS/throughput Transactions Per Second grapher to our async coalescing appender
                this.asyncCoalescingStatisticsAppender.addAppender(this.buildAndActivateTpsGraphingStatisticsAppender(graphName, regex));
            }
        } else { // else we have no organizational/filtered graph definitions, so we default to generating graphing stats of everything
            // add Avg. Response Time grapher to our async coalescing appender
            this.asyncCoalescingStatisticsAppender.addAppender(this.buildAndActivateAvgTimingGraphingStatisticsAppender(this.graphingStatsAvgLoggerName, DEFAULT_GRAPH_REGEX));
            // add TPS/throughput Transactions Per Second grapher to our async coalescing appender
            this.asyncCoalescingStatisticsAppender.addAppender(this.buildAndActivateTpsGraphingStatisticsAppender(this.graphingStatsTpsLoggerName, DEFAULT_GRAPH_REGEX));
        }

        // Activated only after all child appenders are attached, so it starts with the complete
        // set: the file appender plus two graphers per graph name.
        this.asyncCoalescingStatisticsAppender.activateOptions();
    }

    /**
     * Returns the service name as the summary statistics appender name, or a random name if
     * no service name is set.
     * @return Appender Name.
     */
    private String calculateSummaryStatsAppenderName() {
        String appenderName = this.serviceName;
        if (StringUtils.isBlank(appenderName)) {
            // A blank or null service name gets a random UUID. The appender name then differs on
            // every initialize() and cannot be predicted from configuration.
            appenderName = UUID.randomUUID().toString();
        }
        return appenderName;
    }

    /**
     * Builds a summary logfile appender
     * @return Activated daily rolling file appender
     */
    private DailyRollingFileAppender buildAndActivateDailyRollingFileAppender(Layout layout) {
        DailyRollingFileAppender summaryStatsLogAppender;
        try {
            // The date pattern drives rollover. With the default "'.'yyyy-MM-dd-HH-mm" the file
            // rolls every minute, producing names like
            // "performance-summary-statistics.log.2000-01-01-12-05".
            summaryStatsLogAppender = new DailyRollingFileAppender(layout, this.summaryStatisticsLogFileName, this.sumarayStatisticsLogDatePattern);
        } catch (IOException e) {
            // Rethrown unchecked, so a file that cannot be opened makes initialize() fail. No
            // other appender is attached to the logger in that case.
            throw new RuntimeException(e.getMessage(), e);
        }

        // Activated here, before it is handed to the coalescing appender.
        summaryStatsLogAppender.activateOptions();
        return summaryStatsLogAppender;
    }

    /**
     * Build an average response timing graphing statistics appender with the given name & regex. 
     * @param graphName The name of the graph to log-to/apply the StatisticsAppender to.
     * @param regex The filtering regex to pass thru to the Filtered Graphing Statistics Appender instance.
     * @return activated and configured GraphingStatisticsAppender
     */
    private GraphingStatisticsAppender buildAndActivateAvgTimingGraphingStatisticsAppender(
            String graphName, String regex) {
        RegexFilteringGraphingStatisticsAppender gsaTime = new RegexFilteringGraphingStatisticsAppender();
        // Example: a graph name "Orders" gives "Orders_AVG_TIME". With no filtered graphs, the
        // default gives "AVG_TIME_AVG_TIME".
        gsaTime.setName(graphName + "_" + DEFAULT_GRAPHINGSTATS_AVG_LOGGER_NAME);
        // "Mean" must match a perf4j graph type name.
        gsaTime.setGraphType(PERF4J_CHART_TIME_AVG);
        // Only tags matching this regex are graphed. ".*" graphs every tag.
        gsaTime.setGraphFilterRegex(regex);

        // Size and point limits are read at build time, so setter calls after initialize() have no
        // effect on these graphers.
        gsaTime.setLocalGraphHeight(this.localGraphHeight);
        gsaTime.setLocalGraphWidth(this.localGraphWidth);
        gsaTime.setLocalGraphMaxDataPoints(this.localGraphMaxDataPoints);

        gsaTime.activateOptions();

        return gsaTime;
    }

    /**
     * Build a throughput (transactions per second) graphing statistics appender with the given name & regex. 
     * @param graphName The name of the graph to log-to/apply the StatisticsAppender to.
     * @param regex The filtering regex to pass thru to the Filtered Graphing Statistics Appender instance.
     * @return activated and configured GraphingStatisticsAppender
     */
    private GraphingStatisticsAppender buildAndActivateTpsGraphingStatisticsAppender(
            String graphName, String regex) {
        RegexFilteringGraphingStatisticsAppender gsaTPS = new RegexFilteringGraphingStatisticsAppender();
        // Example: a graph name "Orders" gives "Orders_TPS". With no filtered graphs, the default
        // gives "TPS_TPS".
        gsaTPS.setName(graphName + "_" + DEFAULT_GRAPHINGSTATS_TPS_LOGGER_NAME);
        // "TPS" must match a perf4j graph type name.
        gsaTPS.setGraphType(PERF4J_CHART_TIME_TPS);
        gsaTPS.setGraphFilterRegex(regex);

        gsaTPS.setLocalGraphHeight(this.localGraphHeight);
        gsaTPS.setLocalGraphWidth(this.localGraphWidth);
        gsaTPS.setLocalGraphMaxDataPoints(this.localGraphMaxDataPoints);

        gsaTPS.activateOptions();

        return gsaTPS;
    }

    private StatisticsCsvLayout buildAndActivateStatisticsCsvLayout() {
        // The GSI subclass is used, typed as the perf4j layout, and activated before it is passed
        // to the file appender.
        StatisticsCsvLayout layout = new GsiStatisticsCsvLayout();
        layout.activateOptions();
        return layout;
    }

    /**
     * Initialize and setup our detail log logger settings. 
     */
    private void initializeDetailStatisticsLog() {
        // Log4j returns the same Logger instance for the same name. The settings here therefore
        // apply to every user of that name.
        Logger detailStatsLogger = Logger.getLogger(this.detailStatsLoggerName);
        detailStatsLogger.setLevel(Level.INFO);
        // With additivity off, detail stat messages reach only this logger's own appenders and not
        // those of parent or root loggers. Level INFO lets INFO and higher through, whatever the
        // inherited level was.
        detailStatsLogger.setAdditivity(false);
    }

    /**
     * Adds our Async Coalescing Statistics Appender to our Detailed Stats Logger by name. 
     */
    private void addAsyncCoalescingStatsAppenderToDetailStatsLogger() {
        // Obtain instance of the Detailed Stats Logger, configured earlier in initializeDetailStatisticsLog();
        Logger detailStatsLogger = Logger.getLogger(this.detailStatsLoggerName);
        // add our asyncCoalescingStatsAppender to the logger
        detailStatsLogger.addAppender(this.asyncCoalescingStatisticsAppender);
        // write out to the debug log the number of appenders for the detailed stats logger
        writeDetailStatsLoggerAppenderCountToDebugLog("initialize", detailStatsLogger);
    }

    /**
     * Removes the Async Coalescing Statistics Appender from the Detailed Stats Logger and
     * finalizes it, if it was built.
     */
    @SneakyThrows
    public void close() {
        // Null when initialize() was never called or the summary appender was not built. In that
        // case close() does nothing.
        if (this.asyncCoalescingStatisticsAppender != null) {
            // The logger is looked up again by name. detailStatsLoggerName must not change between
            // initialize() and close(), or removal targets a different logger than the one the
            // appender was added to.
            Logger detailStatsLogger = Logger.getLogger(detailStatsLoggerName);
            detailStatsLogger.removeAppender(this.asyncCoalescingStatisticsAppender);
            writeDetailStatsLoggerAppenderCountToDebugLog("close", detailStatsLogger);
            // The appender's finalize() is declared to throw Throwable. @SneakyThrows on this
            // method lets that propagate without a throws clause, so callers of close() can get an
            // undeclared checked exception.
            this.asyncCoalescingStatisticsAppender.finalize();
        }
    }

    private void writeDetailStatsLoggerAppenderCountToDebugLog(String prefix, Logger detailStatsLogger) {
        // The guard skips building the message and counting the appenders unless debug is on.
        if (this.logger.isDebugEnabled()) this.logger.debug(prefix + ": logger " + detailStatsLogger.getName() + " now has " + enumerationSize(detailStatsLogger.getAllAppenders()) + " appenders!");
    }

    /**
     * Raw Enumeration, as returned by log4j's getAllAppenders().
     */
    private int enumerationSize(Enumeration appenders) {
        // Collections.list drains the enumeration, so it cannot be reused after counting.
        return Collections.list(appenders).size();
    }

    /**
     * @return Name of the TPS graph used when no filtered graphs are configured.
     * Optional - defaults to: DEFAULT_GRAPHINGSTATS_TPS_LOGGER_NAME.
     */
    public String getGraphingStatsTpsLoggerName() {
        return graphingStatsTpsLoggerName;
    }

    /**
     * @param graphingStatsTpsLoggerName Name of the TPS graph used when no filtered graphs are configured.
     * Optional - defaults to: DEFAULT_GRAPHINGSTATS_TPS_LOGGER_NAME.
     */
    public void setGraphingStatsTpsLoggerName(String graphingStatsTpsLoggerName) {
        this.graphingStatsTpsLoggerName = graphingStatsTpsLoggerName;
    }

    /**
     * @return Name of the average response time graph used when no filtered graphs are configured.
     */
    public String getGraphingStatsAvgLoggerName() {
        return graphingStatsAvgLoggerName;
    }

    /**
     * @param graphingStatsAvgLoggerName Name of the average response time graph used when no filtered graphs are configured.
     */
    public void setGraphingStatsAvgLoggerName(String graphingStatsAvgLoggerName) {
        this.graphingStatsAvgLoggerName = graphingStatsAvgLoggerName;
    }

    /**
     * @return Number of data points per perf-4j chart graph to use
     */
    public int getDataPointsPerGraph() {
        return dataPointsPerGraph;
    }

    /**
     * @param dataPointsPerGraph Number of data points per perf-4j chart graph to use
     */
    public void setDataPointsPerGraph(int dataPointsPerGraph) {
        // Only stored here; the graphers built in this class take their point limit from
        // localGraphMaxDataPoints.
        this.dataPointsPerGraph = dataPointsPerGraph;
    }

    /**
     * Returns the pre-configured named and filtered/organizational graphs, if any. 
     * @return The filtered/organizational graphs, graph name to regex.
     */
    public Map getFilteredGraphs() {
        return filteredGraphs;
    }

    /**
     * Sets the named map of filtered/organizational graphs.
     * @param filteredGraphs A map of graph name to filtering regex.
     */
    public void setFilteredGraphs(Map filteredGraphs) {
        // The map is stored raw. Keys and values must be Strings, otherwise initialize() fails
        // with a ClassCastException while iterating. The map is held by reference, so later
        // changes to it are seen by initialize().
        this.filteredGraphs = filteredGraphs;
    }

    /**
     * @return Width of each perf4j performance graph that is generated locally, in pixels.
     */
    public int getLocalGraphWidth() {
        return localGraphWidth;
    }

    /**
     * Width of each perf4j performance graph that is generated locally, in pixels.
     * @param localGraphWidth Width of each perf4j performance graph that is generated locally, in pixels.
     */
    public void setLocalGraphWidth(int localGraphWidth) {
        this.localGraphWidth = localGraphWidth;
    }

    /**
     * @return Height of each perf4j performance graph that is generated locally, in pixels.
     */
    public int getLocalGraphHeight() {
        return localGraphHeight;
    }

    /**
     * @param localGraphHeight Height of each perf4j performance graph that is generated locally, in pixels.  
     */
    public void setLocalGraphHeight(int localGraphHeight) {
        this.localGraphHeight = localGraphHeight;
    }

    /**
     * @return Maximum number of stat points per graph.
     */
    public int getLocalGraphMaxDataPoints() {
        return localGraphMaxDataPoints;
    }

    /**
     * @param localGraphMaxDataPoints Maximum number of stat points per graph.  
     */
    public void setLocalGraphMaxDataPoints(int localGraphMaxDataPoints) {
        // Must be set before initialize() to affect the graphers.
        this.localGraphMaxDataPoints = localGraphMaxDataPoints;
    }

    public void setFastResponseBucketMaxValue(int maxValue) {
        // These setters write static fields of GsiTimingStatistics. They are shared by every
        // context and every statistics instance in the class loader, so the last call wins no
        // matter which context made it.
        GsiTimingStatistics.MAX_FAST_VALUE = maxValue;
    }

    public void setMedResponseBucketMaxValue(int maxValue) {
        // Also a static, process-wide write; see the fast bucket setter above.
        GsiTimingStatistics.MAX_MED_VALUE = maxValue;
    }

    public void setSlowResponseBucketMaxValue(int maxValue) {
        // Also a static, process-wide write; see the fast bucket setter above.
        GsiTimingStatistics.MAX_SLOW_VALUE = maxValue;
    }
}
