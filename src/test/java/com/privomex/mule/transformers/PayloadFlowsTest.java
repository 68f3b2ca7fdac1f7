/*
 * Checks the payload flows of the running example: a logging transformer, restoring the original
 * payload, turning an exception into an error body, and sending one message to every recipient.
 */
package com.privomex.mule.transformers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.privomex.mule.ExampleApp;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;
import org.mule.api.MuleMessage;
import org.mule.module.client.MuleClient;

/**
 * The payload flows of the example: logging, the original payload, error bodies and recipient lists.
 */
public class PayloadFlowsTest {

	@Test
	public void loggingTransformerLogsAStreamAndHandsOnAString() throws Exception {
		Logger logger = Logger.getLogger(LoggingTransformer.class);
		StringWriter log = new StringWriter();
		WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
		logger.addAppender(appender);
		// At DEBUG, the transformer logs the streamed body and passes on a String, and the flow
		// answers with that payload's class name.
		logger.setLevel(Level.DEBUG);
		try {
			assertEquals("java.lang.String", ExampleApp.http("POST", "log", "streamed body").body);
			assertTrue(log.toString(), log.toString().contains("streamed body"));
		} finally {
			logger.setLevel(Level.INFO);
			logger.removeAppender(appender);
		}
		// Back at INFO, the payload stays a stream, so the logger level decides whether the body
		// is read.
		assertTrue(ExampleApp.http("POST", "log", "streamed body").body.endsWith("InputStream"));
	}

	@Test
	public void emptiedPayloadIsReplacedByTheOriginal() throws Exception {
		// Both flows, one of them choosing the original by type, give back the request body after
		// the payload was emptied.
		assertEquals("request body", ExampleApp.http("POST", "original", "request body").body);
		assertEquals("request body", ExampleApp.http("POST", "originalByType", "request body").body);
	}

	@Test
	public void exceptionMessageBecomesAnErrorBody() throws Exception {
		MuleClient client = new MuleClient(ExampleApp.start());
		client.dispatch("vm://failing", "x", null);
		MuleMessage error = client.request("vm://errorBodies", 10000);
		assertTrue(String.valueOf(error.getPayload()), error.getPayloadAsString().startsWith("ERROR: "));
		// The error body names the missing X-Required header, and the exception payload is no
		// longer on the message.
		assertTrue(error.getPayloadAsString().contains("X-Required"));
		assertNull(error.getExceptionPayload());
	}

	@Test
	public void messageGoesToEachRecipientOfTheUrl() throws Exception {
		MuleClient client = new MuleClient(ExampleApp.start());
		client.dispatch("vm://recipients", "order", null);
		List<Object> received = new ArrayList<Object>();
		// The two copies may arrive in either order, so the test only checks that both are there.
		received.add(client.request("vm://received", 10000).getPayload());
		received.add(client.request("vm://received", 10000).getPayload());
		assertTrue(received.toString(), received.contains("order via A") && received.contains("order via B"));
	}
}
