/*
 * Checks that the params flow answers with the request path and the parsed query parameters, each
 * name mapped to its list of values.
 */
package com.privomex.mule.transport.http;

import static org.junit.Assert.assertEquals;

import com.privomex.mule.ExampleApp;

import org.junit.Test;

public class HttpParamParserTest {

	@Test
	public void answersWithPathAndParameters() throws Exception {
		assertEquals("/params/orders {a=[1, 2], b=[x=y]}",
				ExampleApp.http("GET", "params/orders?a=1&a=2&b=x=y&c=", null).body);
	}

	@Test
	public void dropsBlankNamesAndValuesAndKeepsRepeatedNamesInOrder() throws Exception {
		// The blank name, the empty value and the valueless d are dropped, and the two a values
		// keep their order.
		assertEquals("/params/x {a=[3, 1]}", ExampleApp.http("GET", "params/x?a=3&=z&c=&a=1&d", null).body);
	}

	@Test
	public void noQueryGivesNoParameters() throws Exception {
		assertEquals("/params/orders {}", ExampleApp.http("GET", "params/orders", null).body);
	}
}
