/*
 * Starts the shared example application and checks its Hazelcast member's group and port, the
 * config loader's handling of tokenized files, XML strings and empty input, and that the
 * first-node filters accept only on the oldest member once a second member joins on port 5702. One
 * test drops files into target/inbox and waits for the flow to move the matching one.
 */
package com.privomex.distcache.hazelcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hazelcast.core.HazelcastInstance;
import com.privomex.mule.ExampleApp;
import com.privomex.mule.filters.cluster.FirstNodeInClusterCoordinationFilter;
import com.privomex.mule.filters.cluster.file.FirstNodeInClusterFilenameRegexFilter;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.mule.DefaultMuleMessage;
import org.mule.api.MuleContext;

/**
 * The cluster flows of the example: its Hazelcast member, a second member, and the first-node filters.
 */
public class ClusterFlowsTest {

	static String memberXml(String group, int port, String members) {
		return "<hazelcast xmlns=\"http://www.hazelcast.com/schema/config\"><group><name>" + group + "</name></group>"
				+ "<properties><property name=\"hazelcast.phone.home.enabled\">false</property></properties>"
				+ "<network><port auto-increment=\"false\">" + port + "</port><join><multicast enabled=\"false\"/>"
				+ "<tcp-ip enabled=\"true\"><member-list><member>" + members + "</member></member-list></tcp-ip></join>"
				+ "<interfaces enabled=\"true\"><interface>127.0.0.1</interface></interfaces></network></hazelcast>";
	}

	private static HazelcastInstance exampleMember() throws Exception {
		// The example's member is the bean hazelcastInstance of the shared Mule context.
		return (HazelcastInstance) ExampleApp.start().getRegistry().lookupObject("hazelcastInstance");
	}

	@Test
	public void exampleMemberIsBuiltFromTheTokenizedConfig() throws Exception {
		HazelcastInstance member = exampleMember();
		assertEquals("example", member.getConfig().getGroupConfig().getName());
		// The example config puts its member in group example on port 5701.
		assertEquals(5701, member.getCluster().getLocalMember().getSocketAddress().getPort());
		// the same config, from a folder whose name has a space
		File folder = new File("target/hazelcast config");
		FileUtils.copyFile(new File("example/hazelcast-example.xml"), new File(folder, "spaced-member.xml"));
		Properties props = new Properties();
		props.setProperty("hz.group", "spaced");
		props.setProperty("hz.port", "5831");
		props.setProperty("hz.members", "127.0.0.1:5831");
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		// The new loader searches the spaced folder before the old one, so the config is found by
		// file name alone; the finally puts the old loader back for later tests.
		Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] {folder.toURI().toURL()}, loader));
		try {
			HazelcastInstance spaced = HazelcastConfigLoader.newHazelcastInstanceFromTokenizedConfigFile("spaced-member.xml", props);
			assertEquals("spaced", spaced.getConfig().getGroupConfig().getName());
			spaced.shutdown();
		} finally {
			Thread.currentThread().setContextClassLoader(loader);
		}
	}

	@Test
	public void membersComeFromAConfigFileOrStringAndNotFromNothing() throws Exception {
		// null and the empty string are each refused by both factory methods.
		for (String empty : new String[] {null, ""}) {
			try {
				HazelcastConfigLoader.newHazelcastInstanceFromConfigFile(empty);
				fail("an empty path was accepted");
			} catch (IllegalArgumentException expected) {
			}
			try {
				HazelcastConfigLoader.newHazelcastInstanceFromXmlString(empty);
				fail("an empty config was accepted");
			} catch (IllegalArgumentException expected) {
			}
		}
		HazelcastInstance fromString = HazelcastConfigLoader.newHazelcastInstanceFromXmlString(memberXml("fromString", 5801, "127.0.0.1:5801"));
		assertEquals(5801, fromString.getCluster().getLocalMember().getSocketAddress().getPort());
		fromString.shutdown();
		// Without explicit properties the file's tokens are filled from system properties; the
		// finally clears them so other tests see none.
		System.setProperty("hz.group", "fromFile");
		System.setProperty("hz.port", "5811");
		System.setProperty("hz.members", "127.0.0.1:5811");
		try {
			HazelcastInstance fromFile = HazelcastConfigLoader.newHazelcastInstanceFromConfigFile("hazelcast-example.xml");
			assertEquals("fromFile", fromFile.getConfig().getGroupConfig().getName());
			fromFile.shutdown();
		} finally {
			System.clearProperty("hz.group");
			System.clearProperty("hz.port");
			System.clearProperty("hz.members");
		}
	}

	@Test
	public void onlyTheFirstMemberOfTheClusterAccepts() throws Exception {
		MuleContext context = ExampleApp.start();
		HazelcastInstance first = exampleMember();
		// Same group as the example member and listing its port 5701, so it joins that cluster as
		// a second member on 5702.
		HazelcastInstance second = HazelcastConfigLoader.newHazelcastInstanceFromXmlString(memberXml("example", 5702, "127.0.0.1:5701"));
		try {
			// Checking the size first makes sure the join has happened before member order is
			// asserted.
			assertEquals(2, second.getCluster().getMembers().size());
			HazelcastClusterMembershipHelper helper = new HazelcastClusterMembershipHelper();
			helper.setHazelcastInstance(first);
			// The example member started first, so it is 1 and the joiner is 2.
			assertEquals(1, helper.whatIsMyOrderInHazelcastCluster());
			helper.setHazelcastInstance(second);
			assertEquals(2, helper.whatIsMyOrderInHazelcastCluster());

			FirstNodeInClusterCoordinationFilter firstFilter = (FirstNodeInClusterCoordinationFilter) context.getRegistry().lookupObject("firstNodeInClusterFilter");
			FirstNodeInClusterCoordinationFilter secondFilter = new FirstNodeInClusterCoordinationFilter();
			secondFilter.setClusterInstance(second);
			// Both filters get the same message; only the filter on the first member accepts it.
			assertTrue(firstFilter.accept(new DefaultMuleMessage("x", context)));
			assertFalse(secondFilter.accept(new DefaultMuleMessage("x", context)));

			FirstNodeInClusterFilenameRegexFilter firstFiles = new FirstNodeInClusterFilenameRegexFilter();
			firstFiles.setClusterInstance(first);
			firstFiles.setPattern(".*\\.txt");
			FirstNodeInClusterFilenameRegexFilter secondFiles = new FirstNodeInClusterFilenameRegexFilter();
			secondFiles.setClusterInstance(second);
			secondFiles.setPattern(".*\\.txt");
			// The file filter needs both a name matching the pattern and the first member: b.csv
			// fails the pattern, and a.txt on the second member fails the order.
			assertTrue(firstFiles.accept("a.txt"));
			assertFalse(firstFiles.accept("b.csv"));
			assertFalse(secondFiles.accept("a.txt"));
		} finally {
			// Shutting the joiner down leaves the shared cluster with one member for later tests.
			second.shutdown();
		}
	}

	@Test
	public void firstMemberPicksUpOnlyMatchingFiles() throws Exception {
		ExampleApp.start();
		File inbox = new File("target/inbox");
		File outbox = new File("target/outbox");
		FileUtils.writeStringToFile(new File(inbox, "picked.txt"), "picked");
		FileUtils.writeStringToFile(new File(inbox, "left.csv"), "left");
		File picked = new File(outbox, "picked.txt");
		// Polls every 200 ms for up to 10 seconds until the flow writes the file to the outbox.
		for (long end = System.currentTimeMillis() + 10000; !picked.exists() && System.currentTimeMillis() < end; Thread.sleep(200)) {
		}
		// One more second lets the flow finish with the inbox before it is checked.
		Thread.sleep(1000);
		assertEquals("picked", FileUtils.readFileToString(picked));
		// The csv staying in the inbox shows the flow's filter passed over it.
		assertTrue(new File(inbox, "left.csv").exists());
		assertFalse(new File(inbox, "picked.txt").exists());
	}

	@Test
	public void filtersWithoutAnInstanceThrow() {
		// With no cluster instance set, each filter throws IllegalArgumentException, even for a
		// null message.
		try {
			new FirstNodeInClusterCoordinationFilter().accept(null);
			fail("accepted without an instance");
		} catch (IllegalArgumentException expected) {
		}
		try {
			new FirstNodeInClusterFilenameRegexFilter().accept("a.txt");
			fail("accepted without an instance");
		} catch (IllegalArgumentException expected) {
		}
	}
}
