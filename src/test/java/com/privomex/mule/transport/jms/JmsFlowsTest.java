/*
 * Sends messages into the example's JMS flows and reads what they produce with a plain JMS client
 * attached to the embedded ActiveMQ broker. The tests check the standard properties that the event
 * transformer sets and its refusal of blank required expressions. They also check the MQ
 * connector's factory and round trip, and how replies keep or take their correlation id. connect
 * starts the example first, because the broker it attaches to belongs to the running app.
 */
package com.privomex.mule.transport.jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.privomex.mule.ExampleApp;
import com.privomex.mule.transport.jms.transformers.ObjectToGsiJmsMessageTransformer;
import com.privomex.mule.transport.wmq.WebSphereMQConnector;

import java.util.HashMap;
import java.util.Map;

import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.Test;
import org.mule.api.MuleContext;
import org.mule.module.client.MuleClient;

/**
 * The JMS flows of the example, seen from a plain JMS client of its embedded broker.
 */
public class JmsFlowsTest {

	private static Connection connect() throws Exception {
		ExampleApp.start();
		// create=false attaches to the broker the app already runs instead of starting a new one.
		// start() is needed before any consumer gets messages.
		Connection connection = new ActiveMQConnectionFactory("vm://example?create=false").createConnection();
		connection.start();
		return connection;
	}

	private static Message receive(Session session, String queue) throws Exception {
		MessageConsumer consumer = session.createConsumer(session.createQueue(queue));
		// Waits up to 10 s and returns null if nothing arrives. The consumer is then closed so it
		// cannot take messages meant for a later receive.
		Message message = consumer.receive(10000);
		consumer.close();
		return message;
	}

	@Test
	public void eventMessageCarriesTheStandardProperties() throws Exception {
		Map<String, Object> properties = new HashMap<String, Object>();
		properties.put("region", "east");
		properties.put("timestamp", "1700000000000");
		properties.put("publisher", "checkout");
		properties.put("orderId", "o-42");
		// The message is dispatched before connecting, and the queue keeps it until the consumer
		// below reads it.
		new MuleClient(ExampleApp.start()).dispatch("vm://gsiEvents", "<order/>", properties);
		Connection connection = connect();
		try {
			Message message = receive(connection.createSession(false, Session.AUTO_ACKNOWLEDGE), "gsi.events");
			// Region, timestamp, publisher and orderId come from the dispatched properties, and
			// the string timestamp is read back as a long. The other checked values are not among
			// those properties.
			assertEquals("OrderPlaced", message.getStringProperty("EventType"));
			assertEquals("east", message.getStringProperty("Region"));
			assertEquals("dc1", message.getStringProperty("DataCenter"));
			assertEquals("example", message.getStringProperty("Environment"));
			assertEquals("urn:example:orders", message.getStringProperty("EventNamespace"));
			assertEquals("orders.xsd", message.getStringProperty("EventSchemaLocation"));
			assertEquals(1700000000000L, message.getObjectProperty("EventTimeStamp"));
			assertEquals("shop", message.getStringProperty("EventCreatorApplicationName"));
			assertEquals("checkout", message.getStringProperty("EventPublisherApplicationName"));
			assertTrue(message.getStringProperty("EventPublisherHostName").length() > 0);
			assertEquals("high", message.getStringProperty("Priority"));
			assertEquals("o-42", message.getStringProperty("OrderId"));
			assertEquals("<order/>", ((TextMessage) message).getText());
		} finally {
			connection.close();
		}
	}

	@Test
	public void timestampMayBeALong() throws Exception {
		Map<String, Object> properties = new HashMap<String, Object>();
		properties.put("region", "west");
		// A Long timestamp is accepted as well and comes back as the EventTimeStamp long.
		properties.put("timestamp", 42L);
		properties.put("orderId", "o-43");
		properties.put("publisher", "checkout");
		new MuleClient(ExampleApp.start()).dispatch("vm://gsiEvents", "<order/>", properties);
		Connection connection = connect();
		try {
			assertEquals(42L, receive(connection.createSession(false, Session.AUTO_ACKNOWLEDGE), "gsi.events").getLongProperty("EventTimeStamp"));
		} finally {
			connection.close();
		}
	}

	@Test
	public void blankRequiredExpressionsAreAllNamed() throws Exception {
		ObjectToGsiJmsMessageTransformer transformer = new ObjectToGsiJmsMessageTransformer();
		transformer.setEventTypeExpression("OrderPlaced");
		transformer.setRegionExpression(" ");
		try {
			// Validation names every blank or unset required expression in one message. Here that
			// means the blank region and the unset publisher host name, but not the event type,
			// which was given.
			transformer.afterPropertiesSet();
			fail("blank expressions were accepted");
		} catch (IllegalArgumentException e) {
			assertTrue(e.getMessage().contains("regionExpression"));
			assertTrue(e.getMessage().contains("eventPublisherHostNameExpression"));
			assertTrue(!e.getMessage().contains("eventTypeExpression"));
		}
	}

	@Test
	public void webSphereMQConnectorSendsAndReceivesOnTheGivenFactory() throws Exception {
		MuleContext context = ExampleApp.start();
		WebSphereMQConnector connector = (WebSphereMQConnector) context.getRegistry().lookupConnector("wmqConnector");
		// The connector must hold the very same factory bean that the registry holds.
		assertSame(context.getRegistry().lookupObject("mqConnectionFactory"), connector.getConnectionFactory());
		MuleClient client = new MuleClient(context);
		client.dispatch("vm://mqOut", "over mq", null);
		assertEquals("over mq", client.request("vm://mqReceived", 10000).getPayload());
	}

	private static String replyCorrelationId(String correlationId) throws Exception {
		Connection connection = connect();
		try {
			Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			// The reply comes to a temporary queue of this session, named in JMSReplyTo.
			Queue replyTo = session.createTemporaryQueue();
			TextMessage request = session.createTextMessage("request");
			request.setJMSReplyTo(replyTo);
			if (correlationId != null) {
				request.setJMSCorrelationID(correlationId);
			}
			MessageProducer producer = session.createProducer(session.createQueue("correl.in"));
			producer.send(request);
			MessageConsumer consumer = session.createConsumer(replyTo);
			Message reply = consumer.receive(10000);
			assertEquals("request handled", ((TextMessage) reply).getText());
			// Without a correlation id, the reply's id is returned together with the request's
			// message id, which the provider set on send. This lets the caller compare the two.
			return correlationId != null ? reply.getJMSCorrelationID() : reply.getJMSCorrelationID() + " " + request.getJMSMessageID();
		} finally {
			connection.close();
		}
	}

	@Test
	public void replyKeepsTheRequestCorrelationId() throws Exception {
		assertEquals("request-7", replyCorrelationId("request-7"));
	}

	@Test
	public void requestWithoutCorrelationIdIsCorrelatedByItsMessageId() throws Exception {
		String[] ids = replyCorrelationId(null).split(" ");
		// The reply's correlation id must equal the request's message id.
		assertEquals(ids[1], ids[0]);
	}
}
