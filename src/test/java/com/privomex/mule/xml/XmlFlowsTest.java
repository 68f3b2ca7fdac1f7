/*
 * Tests the example's XML handling through three routes: HTTP calls via ExampleApp.http, filter
 * and transformer objects built and driven directly, and MuleClient sends to vm endpoints that
 * turn Order objects into XML and back. The stylesheet tests write extra files beside summary.xsl
 * in the compiled xsl directory, so the transformer finds them by name at run time. Messages and
 * clients get their MuleContext from ExampleApp.start().
 */
package com.privomex.mule.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.privomex.example.HeaderXsltPathResolver;
import com.privomex.example.Order;
import com.privomex.mule.ExampleApp;
import com.privomex.mule.ExampleApp.Answer;
import com.privomex.mule.filters.xml.MultiXsdXmlValidationFilter;
import com.privomex.mule.transformers.xml.DynamicXsltTransformer;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.mule.DefaultMuleMessage;
import org.mule.api.MuleMessage;
import org.mule.api.lifecycle.InitialisationException;
import org.mule.api.transformer.TransformerException;
import org.mule.config.ExceptionHelper;
import org.mule.module.client.MuleClient;
import org.xml.sax.SAXParseException;

/**
 * The XML flows of the example: validation against several schemas, stylesheets chosen per message
 * and JiBX binding.
 */
public class XmlFlowsTest {

	/**
	 * Has no namespace, unlike order(). The stylesheet outputs below take quantity 3 and id 9 from
	 * it, so summary renders "3 x 9".
	 */
	private static final String ORDER = "<order><id>9</id><quantity>3</quantity></order>";

	/**
	 * Uses the urn:example:orders namespace that the filter is given as its target. The quantity
	 * is inserted unchecked, so "-2" yields an order that fails the schemas.
	 */
	private static String order(String quantity) {
		return "<order xmlns=\"urn:example:orders\"><id>1</id><quantity>" + quantity + "</quantity></order>";
	}

	@Test
	public void validOrderPassesAndInvalidOneIsRejectedUnlessBypassed() throws Exception {
		assertEquals("accepted", ExampleApp.http("POST", "validate", order("2")).body);
		// The same negative order gets status 500 here but is accepted on the bypassed endpoint.
		assertEquals(500, ExampleApp.http("POST", "validate", order("-2")).status);
		assertEquals("accepted", ExampleApp.http("POST", "validateBypassed", order("-2")).body);
	}

	@Test
	public void filterKeepsTheValidationErrorAndNeedsItsSchemas() throws Exception {
		MultiXsdXmlValidationFilter filter = new MultiXsdXmlValidationFilter();
		// With no schema paths set, initialise must throw. The same filter is then configured and
		// initialised again.
		try {
			filter.initialise();
			fail("initialised without schemaPaths");
		} catch (InitialisationException expected) {
		}
		filter.setTargetNamespace("urn:example:orders");
		filter.setSchemaPaths(Arrays.asList("xsd/order-types.xsd", "xsd/order-elements.xsd"));
		filter.initialise();
		MuleMessage message = new DefaultMuleMessage(order("-2"), ExampleApp.start());
		assertFalse(filter.accept(message));
		// A rejected message carries the parser's SAXParseException in its exception payload, and
		// the error text quotes the offending value.
		Throwable error = message.getExceptionPayload().getException();
		assertTrue(error instanceof SAXParseException);
		assertTrue(error.getMessage(), error.getMessage().contains("-2"));
	}

	@Test
	public void stylesheetIsChosenPerMessageWithItsParameters() throws Exception {
		// Headers follow the body as name/value pairs. X-Stylesheet picks the stylesheet and
		// X-Greeting reaches it as a parameter, giving "Hello, order 9".
		Answer greeting = ExampleApp.http("POST", "xslt", ORDER, "X-Stylesheet", "greeting", "X-Greeting", "Hello");
		assertEquals("<greeting>Hello, order 9</greeting>", greeting.body.trim());
		assertEquals("text/xml", greeting.headers.get("Content-Type").get(0));
		assertEquals("<summary>3 x 9</summary>", ExampleApp.http("POST", "xslt", ORDER, "X-Stylesheet", "summary").body.trim());
		// With no X-Stylesheet header, the body must come back exactly as sent, so it is compared
		// untrimmed.
		assertEquals(ORDER, ExampleApp.http("POST", "xslt", ORDER).body);
	}

	@Test
	public void missingAndEmptyStylesheetsAreRefusedWithTheirCodes() throws Exception {
		Answer missing = ExampleApp.http("POST", "xslt", ORDER, "X-Stylesheet", "missing");
		assertEquals(500, missing.status);
		// The name "missing" resolves to xsl/missing.xsl, so the resolver prefixes the directory
		// and appends .xsl.
		assertTrue(missing.body, missing.body.startsWith("Specified stylesheet not found: xsl/missing.xsl"));
		Answer empty = ExampleApp.http("POST", "xslt", ORDER, "X-Stylesheet", "empty");
		assertTrue(empty.body, empty.body.startsWith("Stylesheeet empty.xsl is empty!"));
	}

	@Test
	public void changedStylesheetIsPickedUpAfterTheCheckInterval() throws Exception {
		// The file is placed next to the compiled summary.xsl so the resolver finds it on the
		// classpath. It starts as a copy of summary.xsl.
		File xsl = new File(new File(getClass().getResource("/xsl/summary.xsl").toURI()).getParentFile(), "changing.xsl");
		String stylesheet = FileUtils.readFileToString(new File(xsl.getParentFile(), "summary.xsl"));
		FileUtils.writeStringToFile(xsl, stylesheet);
		assertEquals("<summary>3 x 9</summary>", ExampleApp.http("POST", "xslt", ORDER, "X-Stylesheet", "changing").body.trim());
		FileUtils.writeStringToFile(xsl, stylesheet.replace("summary>", "changed>"));
		// Setting the modified time 5 s ahead makes the rewrite count as newer even with coarse
		// file timestamps. The 1.5 s sleep lets the transformer's check interval pass before the
		// next request.
		xsl.setLastModified(System.currentTimeMillis() + 5000);
		Thread.sleep(1500);
		assertEquals("<changed>3 x 9</changed>", ExampleApp.http("POST", "xslt", ORDER, "X-Stylesheet", "changing").body.trim());
	}

	@Test
	public void poolLimitsSetAfterConstructionAreApplied() throws Exception {
		File xsl = new File(new File(getClass().getResource("/xsl/summary.xsl").toURI()).getParentFile(), "unpooled.xsl");
		String stylesheet = FileUtils.readFileToString(new File(xsl.getParentFile(), "summary.xsl"));
		FileUtils.writeStringToFile(xsl, stylesheet);
		HeaderXsltPathResolver resolver = new HeaderXsltPathResolver();
		resolver.setDirectory("xsl");
		DynamicXsltTransformer transformer = new DynamicXsltTransformer();
		transformer.setXsltContextResolver(resolver);
		// Calls transform directly without HTTP, so the transformer needs a context here.
		transformer.setMuleContext(ExampleApp.start());
		// none kept idle, so each message compiles the stylesheet as it is then
		transformer.setMaxIdlePooledXsltTransformers(0);
		// The header travels as an inbound message property, which the resolver reads to pick
		// unpooled.xsl.
		MuleMessage message = new DefaultMuleMessage(ORDER, Collections.<String, Object>singletonMap("X-Stylesheet", "unpooled"), null, null, ExampleApp.start());
		assertEquals("<summary>3 x 9</summary>", transformer.transform(message, "UTF-8").toString().trim());
		FileUtils.writeStringToFile(xsl, stylesheet.replace("summary>", "changed>"));
		// With no idle transformers kept, this second call sees the rewritten file without any
		// sleep, unlike the interval test above.
		assertEquals("<changed>3 x 9</changed>", transformer.transform(message, "UTF-8").toString().trim());
	}

	@Test
	public void orderBecomesXmlAndBackAnEqualOrder() throws Exception {
		MuleClient client = new MuleClient(ExampleApp.start());
		String xml = (String) client.send("vm://orderToXml", new Order("o-1", 4), null).getPayload();
		// The check uses contains because the output may carry text around the element, such as an
		// XML declaration.
		assertTrue(xml, xml.contains("<order><id>o-1</id><quantity>4</quantity></order>"));
		// Passes only if Order compares by value, since a newly built instance is expected.
		assertEquals(new Order("o-1", 4), client.send("vm://xmlToOrder", xml, null).getPayload());
		String indented = (String) client.send("vm://orderToIndentedXml", new Order("o-1", 4), null).getPayload();
		assertTrue(indented, indented.contains("<order>\n  <id>o-1</id>\n  <quantity>4</quantity>\n</order>"));
	}

	@Test
	public void xmlOutsideTheBindingIsATransformerError() throws Exception {
		// "<customer/>" is outside the binding. send returns a reply carrying the failure as an
		// exception payload instead of throwing it.
		MuleMessage reply = new MuleClient(ExampleApp.start()).send("vm://xmlToOrder", "<customer/>", null);
		assertNotNull(reply.getExceptionPayload());
		assertTrue(ExceptionHelper.getRootMuleException(reply.getExceptionPayload().getException()) instanceof TransformerException);
	}
}
