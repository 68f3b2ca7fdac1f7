/*
 * Builds the Mule context for a web app, choosing its config resources indirectly: one init param
 * names a property key, the value of that key in a properties object loaded by class name names a
 * second init param, and that param's value becomes the config resources. Without the first init
 * param the default passed in is kept; with it, any failure to resolve aborts startup with a
 * ConfigurationException. An optional server-id init param sets the Mule configuration id.
 */
package com.privomex.mule.config.builders;

import java.util.Properties;

import javax.servlet.ServletContext;

import org.apache.commons.lang.StringUtils;
import org.mule.api.MuleContext;
import org.mule.api.config.ConfigurationException;
import org.mule.api.context.MuleContextBuilder;
import org.mule.api.context.MuleContextFactory;
import org.mule.api.lifecycle.InitialisationException;
import org.mule.config.DefaultMuleConfiguration;
import org.mule.config.builders.WebappMuleXmlConfigurationBuilder;
import org.mule.config.i18n.Message;
import org.mule.config.i18n.MessageFactory;
import org.mule.context.DefaultMuleContextBuilder;
import org.mule.context.DefaultMuleContextFactory;

public class MuleXmlBuilderContextListener extends org.mule.config.builders.MuleXmlBuilderContextListener {

    public static final String INIT_PARAMETER_SERVER_ID = "org.mule.server.id";
    public static final String CONFIGURATION_RESOURCES_ID_PROPERTY = "configuration.resources.id.ics.property";

    @Override
    protected MuleContext createMuleContext(String configResource, ServletContext context) throws ConfigurationException, InitialisationException {
        // May be null; the id is only set when the param is present.
        String serverId = context.getInitParameter(INIT_PARAMETER_SERVER_ID);
        String configurationResourcesIdProperty = context.getInitParameter(CONFIGURATION_RESOURCES_ID_PROPERTY);

        if (StringUtils.isNotBlank(configurationResourcesIdProperty)) {
            String tmpConfigResource = getConfigResources(configurationResourcesIdProperty, context);
            // A blank result also covers reflection errors, since the lookup returns null for
            // them.
            if (StringUtils.isBlank(tmpConfigResource)) {
                Message errorMessage = MessageFactory.createStaticMessage("No init parameter for configuration resources found.");
                throw new ConfigurationException(errorMessage);
            }
            configResource = tmpConfigResource;
        } else {
            logger.info("No configuration.resources.id.ics.property init param found, using default config resources init param.");
        }

        WebappMuleXmlConfigurationBuilder builder = new WebappMuleXmlConfigurationBuilder(context, configResource);
        MuleContextFactory muleContextFactory = new DefaultMuleContextFactory();
        DefaultMuleConfiguration muleConfiguration = new DefaultMuleConfiguration();
        // Any non-null value is applied, an empty one included.
        if(serverId != null){
            muleConfiguration.setId(serverId);
        }
        MuleContextBuilder muleContextBuilder = new DefaultMuleContextBuilder();
        muleContextBuilder.setMuleConfiguration(muleConfiguration);

        // The context is built from the chosen config resources together with the configuration
        // carrying the optional id.
        return muleContextFactory.createMuleContext(builder, muleContextBuilder);
    }

    protected String getConfigResources(String configurationResourcesIdProperty, ServletContext context){
        try {
            // Needs a no-arg constructor; a ClassCastException is not caught here and propagates
            // to the caller.
            Properties props = (Properties) Class.forName("com.privomex.ics.client.properties.ICSProperties").newInstance();
            String configResourcesId = props.getProperty(configurationResourcesIdProperty);
            if (StringUtils.isBlank(configResourcesId)) {
                return null;
            }
            // Null when no init param of that name is defined.
            return context.getInitParameter(configResourcesId);
        } catch (InstantiationException e) {
            logger.error("Exception:", e);
        } catch (IllegalAccessException e) {
            logger.error("Exception:", e);
        } catch (ClassNotFoundException e) {
            logger.error("Exception:", e);
        } 
        // Reflection failures are logged and turned into null, which the caller reports as a
        // ConfigurationException.
        return null;
      }
}
