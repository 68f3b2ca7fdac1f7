/*
 * Drives the timed flows of the running example over HTTP and checks the tags written to the
 * detailed stats logger and to the summary statistics file. It also checks the performance logging
 * context's setters and its refusal of incomplete values, and the coalescing appender's list of
 * downstream appenders. Request headers supply the category, name and partner parts of each tag.
 * detailLines captures log output only while its requests run, and summaryLine polls the summary
 * files for a tag's line.
 */
package com.privomex.mule.performance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.privomex.mule.ExampleApp;
import com.privomex.mule.performance.log4j.GsiAsyncCoalescingStatisticsAppender;
import com.privomex.mule.performance.transformers.PerfLogStartTimerTransformer;
import com.privomex.mule.performance.transformers.PerformanceLoggingContext;
import com.privomex.runtime.assertion.AssertionException;

import java.io.File;
import java.io.StringWriter;
import java.util.Collections;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Appender;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;

/**
 * Timing a flow of the example and the summary statistics of the performance logging context.
 */
public class PerformanceLoggingTest {

	/**
	 * The fixed category, name and partner headers come first and the extra name, value pairs
	 * follow them. For example, time("list") leads to tags that contain orders+list, and the
	 * organization tag also gets the partner.
	 */
	private static String time(String name, String... more) throws Exception {
		String[] headers = {"X-Category", "orders", "X-Name", name, "X-Partner", "acme"};
		String[] all = new String[headers.length + more.length];
		System.arraycopy(headers, 0, all, 0, headers.length);
		System.arraycopy(more, 0, all, headers.length, more.length);
		return ExampleApp.http("GET", "perf/timed", null, all).body;
	}

	/** Runs the requests and answers what they wrote to the detail stats logger. */
	private static String detailLines(Runnable requests) throws Exception {
		ExampleApp.start();
		Logger detail = Logger.getLogger(PerformanceLoggingContext.DEFAULT_DETAILED_STATS_LOGGER);
		StringWriter lines = new StringWriter();
		WriterAppender appender = new WriterAppender(new SimpleLayout(), lines);
		// The appender is attached only for this run and removed in finally, so requests from
		// other tests leave nothing in the captured text.
		detail.addAppender(appender);
		try {
			requests.run();
		} finally {
			detail.removeAppender(appender);
		}
		return lines.toString();
	}

	private static String summaryLine(String tag) throws Exception {
		// Polls every 200 ms for up to 10 s, because the line may not be written yet.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(200)) {
			// the file rolls over every minute, so the lines may stand in an older one
			for (File summary : new File("target").listFiles()) {
				if (!summary.getName().startsWith("performance-summary-statistics.log")) {
					continue;
				}
				for (Object line : FileUtils.readLines(summary)) {
					// The closing quote and comma in the prefix stop a tag from matching a longer
					// one, so the rollup tag never matches the rollup.OK line.
					if (((String) line).startsWith("\"" + tag + "\",")) {
						return (String) line;
					}
				}
			}
		}
		throw new AssertionError("no summary line for " + tag);
	}

	private static String host() throws Exception {
		return PerformanceLoggingContext.unqualifiedLocalHostname();
	}

	@Test
	public void requestWritesADeploymentAndAnOrganizationLineWithItsStatus() throws Exception {
		String lines = detailLines(new Runnable() {
			public void run() {
				try {
					assertEquals("timed", time("list"));
					// An X-Status header replaces OK, the status that ends each tag by default.
					assertEquals("timed", time("list", "X-Status", "FAILED"));
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
		});
		assertTrue(lines, lines.contains("tag[D+shop+request+orders+list+east+dc1+" + host() + ".OK]"));
		assertTrue(lines, lines.contains("tag[O+shop+request+orders+list+acme.OK]"));
		assertTrue(lines, lines.contains("tag[D+shop+request+orders+list+east+dc1+" + host() + ".FAILED]"));
		assertTrue(lines, lines.contains("tag[O+shop+request+orders+list+acme.FAILED]"));
	}

	@Test
	public void stopWithoutStartAndDisabledLoggingTimeNothing() throws Exception {
		String lines = detailLines(new Runnable() {
			public void run() {
				try {
					assertEquals("stopped", ExampleApp.http("GET", "perf/stopOnly", null).body);
					assertEquals("not timed", ExampleApp.http("GET", "perf/disabled", null).body);
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
		});
		assertEquals("", lines);
	}

	@Test
	public void contextWithoutServiceRegionOrDataCenterIsRefused() {
		// Each pass leaves out one value: first a null service name, then a blank region, then an
		// empty data center. The constructor must refuse each one.
		for (int missing = 0; missing < 3; missing++) {
			PerformanceLoggingContext context = new PerformanceLoggingContext();
			context.setServiceName(missing == 0 ? null : "shop");
			context.setRegion(missing == 1 ? " " : "east");
			context.setDataCenter(missing == 2 ? "" : "dc1");
			try {
				new PerfLogStartTimerTransformer("request", context);
				fail("an incomplete context was accepted");
			} catch (AssertionException expected) {
			}
		}
	}

	@Test
	public void summaryHasEachTagAndItsRollupWithTheBucketCounts() throws Exception {
		ExampleApp.start();
		time("summary");
		String rollup = "D+shop+request+orders+summary+east+dc1+" + host();
		String[] columns = summaryLine(rollup).split(",");
		// A summary line has 12 comma-separated columns. Column 7 holds the count and columns 8 to
		// 11 the four bucket counts, so one request in the first bucket reads 1 0 0 0.
		assertEquals(12, columns.length);
		assertEquals("1", columns[7]);
		assertEquals("1 0 0 0", columns[8] + " " + columns[9] + " " + columns[10] + " " + columns[11]);
		// The tag that includes the status gets its own line, next to the rollup line.
		assertEquals("1", summaryLine(rollup + ".OK").split(",")[8]);
		assertEquals("1", summaryLine("O+shop+request+orders+summary+acme").split(",")[7]);
	}

	@Test
	public void bucketSettersMoveTheBounds() throws Exception {
		PerformanceLoggingContext context = (PerformanceLoggingContext) ExampleApp.start().getRegistry().lookupObject("performanceLoggingContext");
		// A fast bound of 0 moves the same kind of request into the second bucket, which reads 0 1
		// 0 0.
		context.setFastResponseBucketMaxValue(0);
		try {
			time("buckets");
			String[] columns = summaryLine("O+shop+request+orders+buckets+acme").split(",");
			assertEquals("0 1 0 0", columns[8] + " " + columns[9] + " " + columns[10] + " " + columns[11]);
		} finally {
			// The context is the shared registry bean, so the bound is put back to 2000 even when
			// the test fails.
			context.setFastResponseBucketMaxValue(2000);
		}
	}

	@Test
	public void downstreamAppendersAreReplaced() {
		GsiAsyncCoalescingStatisticsAppender appender = new GsiAsyncCoalescingStatisticsAppender();
		appender.addAppender(new WriterAppender(new SimpleLayout(), new StringWriter()));
		Appender only = new WriterAppender(new SimpleLayout(), new StringWriter());
		appender.setDownstreamAppenders(Collections.<Appender>singletonList(only));
		// setDownstreamAppenders drops the appender added before it and leaves only the given
		// list.
		assertEquals(Collections.singletonList(only), Collections.list(appender.getAllAppenders()));
	}
}
