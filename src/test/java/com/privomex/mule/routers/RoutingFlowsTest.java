/*
 * Exercises the routing flows of the running example through HTTP and the Mule client. It covers
 * replies cached per request id, a caching router bound to one flow, duplicate filtering in an
 * async flow, batch aggregation, a service configured to start stopped, and JMS redelivery after a
 * failure. Each request on a vm endpoint waits for a bounded time, and a null answer means nothing
 * arrived.
 */
package com.privomex.mule.routers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.privomex.mule.ExampleApp;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.mule.DefaultMuleEvent;
import org.mule.DefaultMuleMessage;
import org.mule.MessageExchangePattern;
import org.mule.api.MessagingException;
import org.mule.api.MuleContext;
import org.mule.api.MuleMessage;
import org.mule.message.ExceptionMessage;
import org.mule.module.client.MuleClient;
import org.mule.session.DefaultMuleSession;

/**
 * The routing, caching, batching, lifecycle and rollback flows of the example.
 */
public class RoutingFlowsTest {

	@Test
	public void repeatedIdGetsTheCachedReplyAndANewIdRunsTheFlow() throws Exception {
		String first = ExampleApp.http("GET", "cached", null, "X-Request-Id", "order-1").body;
		assertTrue(first, first.startsWith("reply "));
		// The same X-Request-Id gives back the exact first reply, while a new id runs the flow
		// again and gets a different reply.
		assertEquals(first, ExampleApp.http("GET", "cached", null, "X-Request-Id", "order-1").body);
		String other = ExampleApp.http("GET", "cached", null, "X-Request-Id", "order-2").body;
		assertTrue(other, other.startsWith("reply ") && !other.equals(first));
		assertEquals(other, ExampleApp.http("GET", "cached", null, "X-Request-Id", "order-2").body);
	}

	@Test
	public void routerOfOneFlowRefusesAnEventOfAnother() throws Exception {
		MuleContext context = ExampleApp.start();
		CachingIdempotentRouter router = new CachingIdempotentRouter();
		router.setMuleContext(context);
		// The router is bound to the cached flow, but the event's session belongs to httpParams.
		// That mismatch must surface as a MessagingException caused by an
		// IllegalArgumentException.
		router.setFlowConstruct(context.getRegistry().lookupFlowConstruct("cached"));
		router.initialise();
		DefaultMuleSession session = new DefaultMuleSession(context.getRegistry().lookupFlowConstruct("httpParams"), context);
		try {
			router.process(new DefaultMuleEvent(new DefaultMuleMessage("x", context), MessageExchangePattern.REQUEST_RESPONSE, session));
			fail("an event of another flow was routed");
		} catch (MessagingException e) {
			assertTrue(e.getCause() instanceof IllegalArgumentException);
		}
	}

	@Test
	public void asyncFlowLetsTheFirstMessageOfAnIdThroughAndFiltersTheDuplicate() throws Exception {
		MuleClient client = new MuleClient(ExampleApp.start());
		client.dispatch("vm://cachedAsync", "event", Collections.singletonMap("X-Request-Id", (Object) "async-1"));
		assertEquals("event", client.request("vm://cachedAsyncOut", 10000).getPayload());
		client.dispatch("vm://cachedAsync", "event again", Collections.singletonMap("X-Request-Id", (Object) "async-1"));
		// The repeated id is filtered, so nothing reaches the output within 2 s.
		assertNull(client.request("vm://cachedAsyncOut", 2000));
	}

	@Test
	public void aggregatorSendsABatchAtTheThresholdAndWhatIsLeftWhenTheTimerFires() throws Exception {
		MuleClient client = new MuleClient(ExampleApp.start());
		for (String payload : new String[] {"a", "b", "c", "d"}) {
			client.dispatch("vm://aggregate", payload, null);
		}
		// Four messages give first a batch of three, whose elements are messages carrying String
		// payloads, and then a batch holding the one left over.
		List<?> batch = (List<?>) client.request("vm://aggregated", 10000).getPayload();
		assertEquals(3, batch.size());
		assertTrue(((MuleMessage) batch.get(0)).getPayload() instanceof String);
		assertEquals(1, ((List<?>) client.request("vm://aggregated", 10000).getPayload()).size());
	}

	@Test
	public void initiallyStoppedServiceIsStartedWithTheContext() throws Exception {
		// The flow answers only if starting the context also started its service.
		assertEquals("hello", ExampleApp.http("POST", "initiallyStopped", "hello").body);
	}

	@Test
	public void failedMessageIsRolledBackAndRedeliveredAfterTheDelay() throws Exception {
		MuleClient client = new MuleClient(ExampleApp.start());
		client.dispatch("jms://rollback.in?connector=jmsConnector", "will fail", null);
		MuleMessage first = client.request("vm://rollbacks", 10000);
		MuleMessage second = client.request("vm://rollbacks", 10000);
		assertNotNull(first);
		assertNotNull(second);
		// The two exception messages' timestamps must be at least 3000 ms apart, which shows the
		// redelivery delay.
		long gap = ((ExceptionMessage) second.getPayload()).getTimeStamp().getTime() - ((ExceptionMessage) first.getPayload()).getTimeStamp().getTime();
		assertTrue("redelivered after " + gap + " ms", gap >= 3000);
	}
}
