/*
 * Chooses the Mule config resources through two lookups: an init param gives the name of a system
 * property, and that property's value names the init param holding the resources. At any missing
 * step it logs and keeps the default resources passed in, then hands context creation to the Mule
 * listener.
 */
package com.privomex.mule.config.builders;

import javax.servlet.ServletContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.api.MuleContext;
import org.mule.api.config.ConfigurationException;
import org.mule.api.lifecycle.InitialisationException;

public class MultiConfigResourceXmlBuilder extends org.mule.config.builders.MuleXmlBuilderContextListener {

	private final static Log logger = LogFactory.getLog(MultiConfigResourceXmlBuilder.class);

	private final static String CONFIGURATION_RESOURCES_SYSTEM_PROPERTY = "mule.config.system.property";

	public MultiConfigResourceXmlBuilder() {
		super();
	}

	@Override
	/*
	 * Picks the config resources from the init param named by a system property, falling back to the default config resources.
	 */
	protected MuleContext createMuleContext(String configResource, ServletContext context) throws ConfigurationException, InitialisationException {
		
		String configResourcesSystemPropertyName = context.getInitParameter(CONFIGURATION_RESOURCES_SYSTEM_PROPERTY);
		
		if (configResourcesSystemPropertyName != null) {
			String configResourcesId = System.getProperty(configResourcesSystemPropertyName);

			if (configResourcesId != null) {
				String newConfigResources = context.getInitParameter(configResourcesId);

				if (newConfigResources != null) {
					// With mule.config.system.property = "cfg.key", system property cfg.key =
					// "cfgA" and init param cfgA = "a.xml,b.xml", the resources become
					// "a.xml,b.xml".
					configResource = newConfigResources;
				}
				else {
					logger.warn("No " + configResourcesId + " init param defined, loading default config resources.");
				}
			}
			else {
				// A missing system property is logged at info, while missing init params are
				// logged as warnings.
				logger.info("No " + configResourcesSystemPropertyName + " system property found, loading default config resources.");
			}
		}
		else {
			logger.warn("No mule.config.system.property init param defined, loading default config resources.");
		}

		// Create the Mule context from the chosen config resources
		return super.createMuleContext(configResource, context);
	}

}
