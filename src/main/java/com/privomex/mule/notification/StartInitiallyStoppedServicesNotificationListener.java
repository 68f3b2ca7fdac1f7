/*
 * Starts, when the Mule context reports that it has started, each registered service whose initial
 * state is "stopped" and that is not already running. The context arrives through setMuleContext
 * and must be set before a started notification comes in, because onNotification reads the service
 * registry from it.
 */
package com.privomex.mule.notification;

import java.util.Collection;

import org.mule.api.MuleContext;
import org.mule.api.MuleException;
import org.mule.api.context.MuleContextAware;
import org.mule.api.context.notification.MuleContextNotificationListener;
import org.mule.api.context.notification.ServerNotification;
import org.mule.api.registry.MuleRegistry;
import org.mule.api.service.Service;
import org.mule.context.notification.MuleContextNotification;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * If a service is specified as initially-stopped, and the MuleContext is started, this listener will start the service.
 *
 */
public class StartInitiallyStoppedServicesNotificationListener implements MuleContextNotificationListener, MuleContextAware {

	protected Logger logger = LoggerFactory.getLogger(this.getClass());
	
	private MuleContext muleContext;

	@Override
	public void onNotification(ServerNotification serverNotification) {
		// Notifications with any other action are ignored, so the registry is scanned only once
		// the context has started.
		if (MuleContextNotification.CONTEXT_STARTED == serverNotification.getAction()) {
	        MuleRegistry registry = muleContext.getRegistry();
	        Collection<Service> services = registry.lookupServices();
	        logger.info("MuleContext started, starting initially-stopped services");
	        for (Service service: services){
	            // Services that are already started are skipped, and services with any other
	            // initial state are left to their normal startup.
	            if("stopped".equals(service.getInitialState()) && !service.isStarted()){
	                logger.debug("starting {}", service);
	            	try {
	            		service.start();
	            		
	            	} catch (MuleException e) {
	                    // A service that fails to start is logged, and the loop moves on to the
	                    // remaining services.
	                    logger.error(e.getMessage(), e);
	                }
	            }
	        }
		}
	}

	@Override
	public void setMuleContext(MuleContext context) {
		this.muleContext = context;
	}

}
