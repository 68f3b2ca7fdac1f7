/*
 * Starts the example server once for the whole class from its XML configuration and checks over
 * HTTP that both webapps serve their Mule servlet endpoints and that the graphs page counts timed
 * requests. The later tests call createMuleContext directly. They pass a proxy ServletContext
 * holding only init parameters, to show how each listener picks its config resource and when it
 * falls back to the default.
 */
package com.privomex.mule.config.builders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;

import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mortbay.jetty.Server;
import org.mortbay.xml.XmlConfiguration;
import org.mule.api.MuleContext;
import org.mule.api.config.ConfigurationException;

/**
 * The example webapps in Jetty 6 (example/jetty.xml), and how each Mule listener chooses its
 * config resources.
 */
public class ExampleWebappTest {

	/**
	 * Reads the whole response of a GET as a string, and closes the stream even when reading
	 * fails.
	 */
	private static String get(String url) throws Exception {
		InputStream in = new URL(url).openStream();
		try {
			return IOUtils.toString(in);
		} finally {
			in.close();
		}
	}

	/**
	 * Shared by every test in the class. It is created in startWebapps and stopped once after the
	 * last test.
	 */
	private static Server server;

	@BeforeClass
	public static void startWebapps() throws Exception {
		// This must be set before configure(), because the webapp listeners start with the server,
		// and a listener that follows a system property reads it at that moment.
		System.setProperty("example.mule.config", "mule.second.config");
		server = (Server) new XmlConfiguration(new URL("file:example/jetty.xml")).configure();
		server.start();
	}

	@AfterClass
	public static void stopWebapps() throws Exception {
		server.stop();
	}

	@Test
	public void webappsStartMuleFromTheirChosenConfigAndServeMuleServletEndpoints() throws Exception {
		// Only the prefix of the second webapp's reply is checked, while the first webapp must
		// match its text exactly.
		assertEquals("hello from example-webapp", get("http://localhost:8090/mule/hello"));
		assertTrue(get("http://localhost:8090/second/mule/hello").startsWith("hello from "));
	}

	@Test
	public void graphsPageCountsTheTimedRequestsOfEachGraph() throws Exception {
		// Both timed requests carry the same category, name and partner headers, so each graph
		// should count two fast ones.
		for (int i = 0; i < 2; i++) {
			HttpURLConnection timed = (HttpURLConnection) new URL("http://localhost:8090/mule/timed").openConnection();
			timed.setRequestProperty("X-Category", "orders");
			timed.setRequestProperty("X-Name", "graphed");
			timed.setRequestProperty("X-Partner", "acme");
			assertEquals("timed", IOUtils.toString(timed.getInputStream()));
		}
		String page = "";
		// The counts may show up late, so the page is polled every 200 ms for up to 10 s until it
		// shows two fast requests. If time runs out, the loop just ends and the asserts below fail
		// with the page as their message.
		for (long end = System.currentTimeMillis() + 10000; !page.contains("Fast: 2") && System.currentTimeMillis() < end; Thread.sleep(200)) {
			page = get("http://localhost:8090/graphs");
		}
		for (String graph : new String[] {"Deployment_AVG_TIME", "Deployment_TPS", "Organization_AVG_TIME", "Organization_TPS"}) {
			int at = page.indexOf("<b>" + graph + "</b><br>\n<img src=\"http://chart.apis.google.com/chart?");
			assertTrue(page, at >= 0);
			// Searching from this graph's heading ties the counts to this graph and not to one
			// listed earlier on the page.
			assertTrue(page, page.indexOf("Fast: 2 Med: 0 Slow: 0 Timeout: 0", at) > at);
		}
		assertTrue(get("http://localhost:8090/graphs?graphName=nope").contains("<b>Unknown graph name: nope</b>"));
	}

	/** A servlet context that knows only its init parameters and a temporary folder. */
	private static ServletContext context(final String... initParameters) {
		final Map<String, String> parameters = new HashMap<String, String>();
		// Arguments are name, value pairs, and an odd last argument has no partner and is ignored.
		for (int i = 0; i + 1 < initParameters.length; i += 2) {
			parameters.put(initParameters[i], initParameters[i + 1]);
		}
		return (ServletContext) Proxy.newProxyInstance(ExampleWebappTest.class.getClassLoader(), new Class[] {ServletContext.class},
				new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						// Only the temp dir attribute and init parameters get an answer. Every
						// other call returns null, so a method with a primitive return type would
						// fail when that null is unboxed.
						if ("getAttribute".equals(method.getName()) && "javax.servlet.context.tempdir".equals(args[0])) {
							return new java.io.File(System.getProperty("java.io.tmpdir"));
						}
						return "getInitParameter".equals(method.getName()) ? parameters.get(args[0]) : null;
					}
				});
	}

	/** Builds a Mule context with the listener's choice of config, or tells why it could not. */
	private static String failure(org.mule.config.builders.MuleXmlBuilderContextListener listener, ServletContext context) throws Exception {
		// The method is looked up on the Mule listener class itself and made accessible, so this
		// one helper serves both listeners.
		Method create = org.mule.config.builders.MuleXmlBuilderContextListener.class.getDeclaredMethod("createMuleContext", String.class, ServletContext.class);
		create.setAccessible(true);
		try {
			((MuleContext) create.invoke(listener, "missing-default-config.xml", context)).dispose();
			return null;
		} catch (InvocationTargetException e) {
			return ((ConfigurationException) e.getCause()).getMessage();
		}
	}

	@Test
	public void icsListenerUsesTheDefaultWithoutItsParameterAndStopsOnAnUnknownKey() throws Exception {
		MuleXmlBuilderContextListener listener = new MuleXmlBuilderContextListener();
		// Without the resources id parameter, the listener takes the default, which is missing.
		assertTrue(failure(listener, context()).contains("missing-default-config.xml"));
		// A key that names no init parameter is an error, not a fallback to the default.
		assertTrue(failure(listener, context(MuleXmlBuilderContextListener.CONFIGURATION_RESOURCES_ID_PROPERTY, "no.such.key"))
				.contains("No init parameter for configuration resources found."));
		MuleContext muleContext = listener.createMuleContext("missing-default-config.xml", context(
				MuleXmlBuilderContextListener.CONFIGURATION_RESOURCES_ID_PROPERTY, "webapp.config.resources",
				"mule.servlet.config", "mule-servlet-config.xml", MuleXmlBuilderContextListener.INIT_PARAMETER_SERVER_ID, "ics-id"));
		// The server id init parameter becomes the configuration id of the built context.
		assertEquals("ics-id", muleContext.getConfiguration().getId());
		muleContext.dispose();
	}

	@Test
	public void systemPropertyListenerFallsBackToTheDefaultAtEachMissingStep() throws Exception {
		MultiConfigResourceXmlBuilder listener = new MultiConfigResourceXmlBuilder();
		System.setProperty("example.test.config", "mule.test.config");
		// The chain runs from an init parameter to a system property to another init parameter,
		// and it falls back to the default at each missing step. The steps are: no parameter, a
		// property that is unset, and a property whose value names no init parameter. Only the
		// full chain in the last line builds a context.
		assertTrue(failure(listener, context()).contains("missing-default-config.xml"));
		assertTrue(failure(listener, context("mule.config.system.property", "example.unset.config")).contains("missing-default-config.xml"));
		assertTrue(failure(listener, context("mule.config.system.property", "example.test.config")).contains("missing-default-config.xml"));
		assertNull(failure(listener, context("mule.config.system.property", "example.test.config", "mule.test.config", "mule-servlet-config.xml")));
	}
}
