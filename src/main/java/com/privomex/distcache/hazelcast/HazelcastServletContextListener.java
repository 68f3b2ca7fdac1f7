package com.privomex.distcache.hazelcast;

import com.hazelcast.core.Hazelcast;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * This subscriber listens for ServletContextEvents and, upon contextDestroyed
 * invokes the contextDestroyed operation to shutdown hazelcast instances registered to the JVM.
 * This is invoked by calling:
 *   Hazelcast.shutdownAll();
 */
public class HazelcastServletContextListener implements ServletContextListener {

	/**
	 * Containers create listeners through a public no-argument constructor.
	 */
	public HazelcastServletContextListener() {}

	/**
	 * Nothing happens on startup; the listener acts only on shutdown.
	 */
	@Override
	public void contextInitialized(ServletContextEvent sce) {}

	@Override
	public void contextDestroyed(ServletContextEvent sce) {
		//Invokes the contextDestroyed interface operation to shutdown
		//hazelcast instances registered to this JVM.
		Hazelcast.shutdownAll();
	}
}
