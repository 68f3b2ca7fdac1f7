/*
 * append() only offers to a bounded queue and counts what a full queue refuses, so logging never
 * blocks; before start() messages are ignored and not counted. start() runs drain() on a daemon
 * thread, and stop() queues a marker and joins that thread for up to ten seconds.
 */
package com.privomex.mule.performance.log4j;

import com.privomex.mule.performance.stats.GsiGroupedTimingStatistics;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.perf4j.StopWatch;
import org.perf4j.helpers.GenericAsyncCoalescingStatisticsAppender;
import org.perf4j.helpers.StopWatchParser;

/**
 * Queues the logged stop watch messages and, on its own thread, groups them per time slice into
 * GsiGroupedTimingStatistics, so that each tag also carries its fast, med, slow and timeout counts.
 * Each non-empty slice is handed to the handler when the slice ends, and what is left at stop().
 */
public class GsiGenericAsyncCoalescingStatisticsAppender extends GenericAsyncCoalescingStatisticsAppender {

	/** Put on the queue by stop() to end the draining thread. */
	private static final String STOP_MESSAGE = new String("STOP");

	private BlockingQueue<String> messages;
	private Thread drainingThread;
	private volatile int numDiscardedMessages;

	@Override
	public void start(final GroupedTimingStatisticsHandler handler) {
		// Stopping first queues the marker on the old queue before it is replaced, so the earlier
		// thread ends instead of waiting on a queue no one fills.
		if (drainingThread != null) {
			stop();
		}
		final StopWatchParser parser = newStopWatchParser();
		messages = new ArrayBlockingQueue<String>(getQueueSize());
		drainingThread = new Thread("perf4j-gsi-coalescing-" + getName()) {
			public void run() {
				drain(parser, handler);
			}
		};
		drainingThread.setDaemon(true);
		drainingThread.start();
	}

	@Override
	public void append(String message) {
		if (messages != null && !messages.offer(message)) {
			numDiscardedMessages++;
		}
	}

	@Override
	public void stop() {
		if (drainingThread != null) {
			try {
				// put waits for room, so the marker is never refused the way a full queue refuses
				// ordinary messages.
				messages.put(STOP_MESSAGE);
				drainingThread.join(10000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			drainingThread = null;
		}
	}

	@Override
	public int getNumDiscardedMessages() {
		return numDiscardedMessages;
	}

	private StopWatchParser newStopWatchParser() {
		try {
			return (StopWatchParser) Class.forName(getStopWatchParserClassName()).newInstance();
		} catch (Exception e) {
			throw new IllegalStateException("Could not create StopWatchParser " + getStopWatchParserClassName(), e);
		}
	}

	private void drain(StopWatchParser parser, GroupedTimingStatisticsHandler handler) {
		long timeSlice = getTimeSlice();
		// Slices are aligned to multiples of timeSlice: with 30000 ms and now at 95000, sliceStart
		// is 90000 and the slice ends at 120000.
		long sliceStart = (System.currentTimeMillis() / timeSlice) * timeSlice;
		GsiGroupedTimingStatistics stats = newStatistics();
		while (true) {
			String message = null;
			try {
				long wait = sliceStart + timeSlice - System.currentTimeMillis();
				// When the slice end has passed, no poll is made and message stays null, so the
				// flush below runs at once.
				message = (wait > 0) ? messages.poll(wait, TimeUnit.MILLISECONDS) : null;
			} catch (InterruptedException e) {
				message = STOP_MESSAGE;
			}
			// Compared by reference: the marker is a distinct String object, so a logged text
			// "STOP" is parsed like any other message.
			boolean stopping = (message == STOP_MESSAGE);
			long now = System.currentTimeMillis();
			if (stopping || now >= sliceStart + timeSlice) {
				if (!stats.getStatisticsByTag().isEmpty()) {
					stats.setStartTime(sliceStart);
					stats.setStopTime(stopping ? now : sliceStart + timeSlice);
					try {
						handler.handle(stats);
					} catch (Exception e) {
						handler.error("Error handling statistics: " + e);
					}
					stats = newStatistics();
				}
				// Realigned to the slice holding now, so slices with no messages are skipped, e.g.
				// now 185000 gives 180000.
				sliceStart = (now / timeSlice) * timeSlice;
			}
			if (stopping) {
				return;
			}
			if (message != null) {
				StopWatch stopWatch = parser.parseStopWatch(message);
				if (stopWatch != null) {
					stats.addStopWatch(stopWatch);
				}
			}
		}
	}

	private GsiGroupedTimingStatistics newStatistics() {
		GsiGroupedTimingStatistics stats = new GsiGroupedTimingStatistics();
		stats.setCreateRollupStatistics(isCreateRollupStatistics());
		return stats;
	}
}
