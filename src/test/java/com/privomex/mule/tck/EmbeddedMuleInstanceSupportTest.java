/*
 * Checks that the servlet config, running in the superclass's embedded server, answers on
 * /mule/hello with the prefix "hello from" followed by its Mule context's configuration id.
 */
package com.privomex.mule.tck;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.net.URL;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

public class EmbeddedMuleInstanceSupportTest extends EmbeddedMuleInstanceSupport {

	@Override
	protected String getMuleConfigResources() {
		return "mule-servlet-config.xml";
	}

	@Test
	public void servletEndpointAnswersThroughTheEmbeddedJetty() throws Exception {
		InputStream in = new URL("http://localhost:" + getServerPort() + "/mule/hello").openStream();
		assertEquals("hello from " + getServer().getMuleContext().getConfiguration().getId(), IOUtils.toString(in));
		in.close();
	}
}
