/*
 * Each test starts Hazelcast members, stops their owner, and checks that no member is left in the
 * JVM.
 */
package com.privomex.distcache.hazelcast;

import static org.junit.Assert.assertTrue;

import com.hazelcast.core.Hazelcast;
import com.privomex.mule.ExampleApp;

import java.net.URL;

import org.junit.Test;
import org.mortbay.jetty.Server;
import org.mortbay.xml.XmlConfiguration;

/**
 * Stopping Mule, or the example webapp, shuts the JVM's Hazelcast members down.
 */
public class HazelcastShutdownTest {

	@Test
	public void stoppingMuleShutsTheMembersDown() throws Exception {
		ExampleApp.start();
		assertTrue(!Hazelcast.getAllHazelcastInstances().isEmpty());
		// start() returns the one shared context, so this stops the context started above.
		ExampleApp.start().stop();
		assertTrue(Hazelcast.getAllHazelcastInstances().isEmpty());
	}

	@Test
	public void stoppingTheWebappShutsTheMembersDown() throws Exception {
		// Set before the server starts so the webapp's Mule configuration can read it.
		System.setProperty("example.mule.config", "mule.second.config");
		Server server = (Server) new XmlConfiguration(new URL("file:example/jetty.xml")).configure();
		server.start();
		// A member made outside the webapp must also be gone after server.stop().
		HazelcastConfigLoader.newHazelcastInstanceFromXmlString(ClusterFlowsTest.memberXml("webapp", 5821, "127.0.0.1:5821"));
		server.stop();
		assertTrue(Hazelcast.getAllHazelcastInstances().isEmpty());
	}
}
