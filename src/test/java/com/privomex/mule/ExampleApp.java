package com.privomex.mule;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.mule.api.MuleContext;
import org.mule.config.spring.SpringXmlConfigurationBuilder;
import org.mule.context.DefaultMuleContextFactory;

/**
 * The example application (example/mule-config.xml), started once for all tests of a JVM, and a
 * plain HTTP client to talk to its flows as a user would.
 */
public final class ExampleApp {

	public static final String BASE = "http://localhost:8081/";

	private static MuleContext muleContext;

	private ExampleApp() {
	}

	/**
	 * Lazy and synchronized: the first caller builds the context from both files, and later
	 * callers get the same one, even after it is stopped.
	 */
	public static synchronized MuleContext start() throws Exception {
		if (muleContext == null) {
			muleContext = new DefaultMuleContextFactory().createMuleContext(new SpringXmlConfigurationBuilder(new String[] {"mule-config.xml", "mule-perf-config.xml"}));
			muleContext.start();
		}
		return muleContext;
	}

	/** The answer of one HTTP request: its status and body. */
	public static final class Answer {
		public final int status;
		public final String body;
		public final Map<String, java.util.List<String>> headers;

		Answer(int status, String body, Map<String, java.util.List<String>> headers) {
			this.status = status;
			this.body = body;
			this.headers = headers;
		}
	}

	/**
	 * Sends one request to the example (path relative to {@link #BASE}); a null body sends a GET.
	 */
	public static Answer http(String method, String path, String body, String... headerPairs) throws Exception {
		start();
		HttpURLConnection con = (HttpURLConnection) new URL(BASE + path).openConnection();
		con.setRequestMethod(method);
		// Names and values alternate; an unpaired trailing name is ignored.
		for (int i = 0; i + 1 < headerPairs.length; i += 2) {
			con.setRequestProperty(headerPairs[i], headerPairs[i + 1]);
		}
		// A body is written only when non-null, as UTF-8 bytes.
		if (body != null) {
			con.setDoOutput(true);
			OutputStream out = con.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
		}
		int status = con.getResponseCode();
		// From status 400 on, getInputStream throws, so the body comes from the error stream,
		// which may be null.
		InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		if (in != null) {
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;) {
				bytes.write(buffer, 0, n);
			}
			in.close();
		}
		// The header map also holds the status line, under a null key.
		return new Answer(status, bytes.toString("UTF-8"), con.getHeaderFields());
	}
}
