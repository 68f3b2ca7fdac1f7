package com.privomex.mule.tck;

import java.net.BindException;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.junit.Before;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.bio.SocketConnector;
import org.mortbay.jetty.servlet.Context;
import org.mule.MuleServer;
import org.mule.api.config.MuleProperties;
import org.mule.transport.servlet.MuleReceiverServlet;

/**
 * Base class for running tests within an embedded instance of Jetty HTTP server
 * and MuleESB. The Jetty server is started once on a random free port with the
 * Mule receiver servlet mapped to <code>/mule/*</code>.
 */
public abstract class EmbeddedMuleInstanceSupport {

    /**
     * Static, so one Jetty and Mule instance is shared by all test classes in the JVM and is never
     * shut down here.
     */
    private static AtomicBoolean isRunning = new AtomicBoolean(false);
    private static MuleServer server;

    private static Server httpServer;
    private static int serverPort;
    private Random generator = new Random();
    private Log logger = LogFactory.getLog(EmbeddedMuleInstanceSupport.class);

	@Before
    public synchronized void startMuleServer() throws Exception {

        // compareAndSet lets only the first test start the servers; the flag stays true even if
        // the start fails, so later tests do not retry.
        if (isRunning.compareAndSet(false, true)) { // start
            logger.info("Starting up Jetty instance for Mule Servlet endpoints...");

            int exceptionCount = 0;
            boolean isStarted = false;
            // Tries random ports until one binds. The 21st BindException ends the loop.
            while (!isStarted){
                try {
                    serverPort = getRandomPort();
                    // A new Server is built on every attempt, so a failed attempt leaves no
                    // half-configured connector behind.
                    httpServer = new Server();
                    SocketConnector conn = new SocketConnector();
                    conn.setPort(serverPort);
                    httpServer.addConnector(conn);

                    Context handler = new Context();
                    handler.addServlet(MuleReceiverServlet.class, "/mule/*");

                    httpServer.addHandler(handler);

                    httpServer.start();
                    isStarted = true;
                    logger.info("Jetty instance running on port " + serverPort + "...");
                } catch (BindException e) {
                    logger.error("Port " + serverPort + " is in use:", e);
                    // stops what the failed start had started, such as its thread pool
                    httpServer.stop();
                    if (++exceptionCount > 20) {
                        throw new Exception("Could not find a free port to use for testing...");
                    }
                }
            }

            server = new MuleServer(getMuleConfigResources());
            try {
                server.initialize();
                server.getMuleContext().start();
                // The receiver servlet finds its Mule context on the servlet context.
                ((Context) httpServer.getHandler()).getServletContext().setAttribute(MuleProperties.MULE_CONTEXT_PROPERTY, server.getMuleContext());
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                // Disposes a partly started Mule context before rethrowing. Jetty is left running.
                if (server.getMuleContext() != null) {
                    server.getMuleContext().dispose();
                }
                throw new RuntimeException(e);
            }
        }
    }
    
	/**
	 * Implementing class will need to provide a Mule config path (e.g. "appCtx:classpath:mule-webservice-message-spoofer-config.xml").
	 * 
	 * @return a Mule config path
	 */
	protected abstract String getMuleConfigResources() ;

    /**
     * Returns a port from 10000 to 11999. nextInt(2000) returns 0 to 1999.
     */
    private int getRandomPort() {
        return 10000 + generator.nextInt(2000);
    }

    protected int getServerPort() {
        return serverPort;
    }

    protected MuleServer getServer() {
        return server;
    }

}
