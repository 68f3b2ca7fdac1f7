/*
 * Calls the HTTP flows of the running example and checks their status codes and bodies. It covers
 * a null payload as 404, exception payloads as HTTP statuses, a custom headers map sent as request
 * headers, the REST service wrapper in its GET and POST forms, and basic authentication required
 * only for POST.
 */
package com.privomex.mule.transport.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.privomex.mule.ExampleApp;
import com.privomex.mule.ExampleApp.Answer;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.junit.Test;
import org.mule.module.client.MuleClient;

/**
 * The HTTP flows of the example: status codes, custom headers, the REST wrapper and the POST-only
 * basic authentication.
 */
public class HttpFlowsTest {

	private static String basic(String user, String password) throws Exception {
		// Builds the Authorization value from user:password, encoded as UTF-8 and then as Base64.
		return "Basic " + new String(Base64.encodeBase64((user + ":" + password).getBytes("UTF-8")), "UTF-8");
	}

	@Test
	public void nullPayloadAnswersNotFoundAndAPayloadPassesThrough() throws Exception {
		// Without X-Item, the flow has no payload to answer with.
		assertEquals(404, ExampleApp.http("GET", "items", null).status);
		Answer found = ExampleApp.http("GET", "items", null, "X-Item", "book");
		assertEquals(200, found.status);
		assertEquals("book", found.body);
	}

	@Test
	public void exceptionPayloadGivesTheHttpStatus() throws Exception {
		assertEquals(500, ExampleApp.http("GET", "status", null).status);
		assertEquals(200, ExampleApp.http("GET", "status", null, "X-Required", "yes").status);
		// A POST to the secured flow without credentials is refused with 401.
		assertEquals(401, ExampleApp.http("POST", "secured", "x").status);
	}

	@Test
	public void customHeadersMapBecomesRequestHeaders() throws Exception {
		Map<String, String> customHeaders = new HashMap<String, String>();
		customHeaders.put("MULE_TRACE", "7");
		customHeaders.put("Region", "east");
		Map<String, Object> properties = new HashMap<String, Object>();
		properties.put("CUSTOM_HEADERS", customHeaders);
		Object reply = new MuleClient(ExampleApp.start()).send("vm://customHeaders", "hi", properties).getPayload();
		// Each map entry becomes a request header. The MULE_TRACE name comes back with an X-
		// prefix, while Region keeps its name.
		assertEquals("X-MULE_TRACE=7 Region=east", reply);
	}

	@Test
	public void restServiceWrapperPutsParametersOnTheUrlOrInTheBody() throws Exception {
		// For GET, the parameters go on the URL, which the service echoes as its body. For POST,
		// they form the body and the URL has no query.
		assertEquals("GET /rest/service?id=7&opt=o body=/rest/service?id=7&opt=o",
				ExampleApp.http("GET", "rest/get", null, "X-Id", "7", "X-Opt", "o").body);
		assertEquals("POST /rest/service body=id=7&opt=o",
				ExampleApp.http("POST", "rest/post", "", "X-Id", "7", "X-Opt", "o").body);
		assertEquals("POST /rest/service body=raw body", ExampleApp.http("POST", "rest/postPayload", "raw body").body);
		// values are encoded, and a missing optional value leaves the separator as it was
		assertEquals("GET /rest/service?id=7&opt=a+b%26c%3Dd body=/rest/service?id=7&opt=a+b%26c%3Dd",
				ExampleApp.http("GET", "rest/get", null, "X-Id", "7", "X-Opt", "a b&c=d").body);
		assertEquals("POST /rest/service body=id=7&opt=a+b%26c%3Dd",
				ExampleApp.http("POST", "rest/post", "", "X-Id", "7", "X-Opt", "a b&c=d").body);
		assertEquals("GET /rest/service?note=n body=/rest/service?note=n", ExampleApp.http("GET", "rest/optional", null, "X-Note", "n").body);
	}

	@Test
	public void restServiceWrapperRefusesAMissingRequiredParameter() throws Exception {
		// Without the required X-Id header, the wrapper fails with 500.
		assertEquals(500, ExampleApp.http("GET", "rest/get", null, "X-Opt", "o").status);
	}

	@Test
	public void restServiceErrorIsThrownOrReturned() throws Exception {
		// One flow lets the error surface as the failure text, and the other returns the error as
		// its body.
		assertTrue(ExampleApp.http("GET", "rest/failingThrowing", null).body.startsWith("Failed to invoke REST service"));
		assertTrue(ExampleApp.http("GET", "rest/failingReturning", null).body.contains("X-Required"));
	}

	@Test
	public void basicAuthenticationOnlyForPost() throws Exception {
		assertEquals("welcome GET", ExampleApp.http("GET", "secured", null).body);
		// A wrong password is refused, and the right one gets the POST welcome.
		assertEquals(401, ExampleApp.http("POST", "secured", "x", "Authorization", basic("alice", "wrong")).status);
		Answer second = ExampleApp.http("POST", "secured", "x", "Authorization", basic("bob", "bob-pw"));
		assertEquals(200, second.status);
		assertEquals("welcome POST", second.body);
	}
}
