package com.privomex.mule.transport.jms.transformers;

import com.privomex.mule.transport.jms.RequiredJmsProperties;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.mule.api.MuleContext;
import org.mule.api.MuleMessage;
import org.mule.api.context.MuleContextAware;
import org.mule.api.expression.ExpressionManager;
import org.mule.api.transformer.TransformerException;
import org.mule.transport.jms.transformers.ObjectToJMSMessage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;

/**
 * This class extends the default ObjectToJMSMessage Mule class.
 *
 * It sets several JMS properties that are common for all messages, such as "EventType". These properties
 * have 'set' methods, thus they can be populated from the Spring definition in the application context.
 */
public class ObjectToGsiJmsMessageTransformer extends ObjectToJMSMessage
        implements MuleContextAware, InitializingBean {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private String eventTypeExpression;
    private String regionExpression;
    private String dataCenterExpression;
    private String environmentExpression;
    private String eventNamespaceExpression;
    private String eventSchemaLocationExpression;
    private String eventTimeStampExpression;
    private String eventCreatorApplicationNameExpression;
    private String eventPublisherApplicationNameExpression;
    private String eventPublisherHostNameExpression;

    private Map<String, String> additionalJmsProperties;

    /**
     * Reference to the muleContext passed in by the Mule via 'setMuleContext' for expression evaluation.
     */
    private MuleContext muleContext;

    /**
     * This method creates a JmsMessage with the "super" method. The purpose of this class is to be able to populate
     * standard JMS message properties such as "EventType" using the parameters that are set via application context
     * Spring definition.
     *
     */
    @Override
    public Object transformMessage(MuleMessage message, String outputEncoding) throws TransformerException {

        // Each value is evaluated against the message before any property is set, so an
        // additional-property expression in the loop below sees the values set here as
        // already-present message properties. The cast throws ClassCastException if an expression
        // yields a non-String.
        final String eventType = (String) evaluateExpression(message, eventTypeExpression);
        final String region = (String) evaluateExpression(message, regionExpression);
        final String dataCenter = (String) evaluateExpression(message, dataCenterExpression);
        final String environment = (String) evaluateExpression(message, environmentExpression);
        final String eventNamespace = (String) evaluateExpression(message, eventNamespaceExpression);
        final String eventSchemaLocation = (String) evaluateExpression(message, eventSchemaLocationExpression);
        final String eventCreatorApplicationName = (String) evaluateExpression(message, eventCreatorApplicationNameExpression);
        final String eventPublisherApplicationName = (String) evaluateExpression(message, eventPublisherApplicationNameExpression);
        final String eventPublisherHostName = (String) evaluateExpression(message, eventPublisherHostNameExpression);

        // The timestamp may come back as a Long or as a String; a String that is not a valid
        // number throws NumberFormatException out of the transformer, and any other type gives
        // null.
        final Long eventTimeStamp = getLong(evaluateExpression(message, eventTimeStampExpression));

        message.setStringProperty(RequiredJmsProperties.EVENT_TYPE.getPropertyName(), eventType);
        message.setStringProperty(RequiredJmsProperties.REGION.getPropertyName(), region);
        message.setStringProperty(RequiredJmsProperties.DATA_CENTER.getPropertyName(), dataCenter);
        message.setStringProperty(RequiredJmsProperties.ENVIRONMENT.getPropertyName(), environment);
        message.setStringProperty(RequiredJmsProperties.EVENT_NAMESPACE.getPropertyName(), eventNamespace);
        message.setStringProperty(RequiredJmsProperties.EVENT_SCHEMA_LOCATION.getPropertyName(), eventSchemaLocation);

        // A null timestamp from getLong is unboxed here, so a timestamp expression that yields
        // neither Long nor String fails with a NullPointerException.
        message.setLongProperty(RequiredJmsProperties.EVENT_TIMESTAMP.getPropertyName(), eventTimeStamp);
        message.setStringProperty(RequiredJmsProperties.EVENT_CREATOR_APPLICATION_NAME.getPropertyName(), eventCreatorApplicationName);
        message.setStringProperty(RequiredJmsProperties.EVENT_PUBLISHER_APPLICATION_NAME.getPropertyName(), eventPublisherApplicationName);
        message.setStringProperty(RequiredJmsProperties.EVENT_PUBLISHER_HOST_NAME.getPropertyName(), eventPublisherHostName);

        // Optional; when unset only the required properties are written. Values are evaluated the
        // same way as the required ones, so a plain string is stored as is, and a key equal to a
        // required property name overwrites it.
        if (additionalJmsProperties != null) {
            for (String key : additionalJmsProperties.keySet()) {
                logger.debug("transform: processing additional JMS property: key={}", key);
                final String expression = additionalJmsProperties.get(key);
                message.setProperty(key, evaluateExpression(message, expression));
            }
        }

        // The properties are set on the Mule message first so the parent conversion carries them
        // onto the outgoing JMS message.
        return super.transformMessage(message, outputEncoding);
    }

    /**
     * Converts the evaluated timestamp to a Long. A Long is returned as is, a String is parsed;
     * any other value yields null.
     *
     * @param obj
     * @return a Long value, or null
     */
    private Long getLong(Object obj) {
        // Long.parseLong accepts only decimal digits with an optional sign; surrounding whitespace
        // or an empty string throws NumberFormatException.
        if (obj instanceof Long) {
            return (Long)obj;
        }
        else if (obj instanceof String) {
            return Long.parseLong( (String)obj );
        }
        return null;
    }

    /**
     * This method evaluates a value that is passed in by the application context. If it is an expression, return the result
     * of the expression evaluation, else return the value itself as a String.
     *
     * @param message Mule message to evaluate in the expression being passed in
     * @param expression an expression or string
     * @return resulting object of the expression evaluation, or the passed in String
     */
    private Object evaluateExpression(MuleMessage message, String expression) {
        logger.debug("evealuateExpression: expression=\"{}\"", expression);
        // muleContext is set by Mule through setMuleContext; calling this before that happens
        // gives a NullPointerException.
        final ExpressionManager expManager = muleContext.getExpressionManager();

        final Object result;
        // Anything the expression manager does not recognise as an expression is treated as a
        // literal, so a mistyped expression is passed through as text rather than rejected.
        if (expManager.isValidExpression(expression)) {
            result = expManager.evaluate(expression, message);
        }
        else {
            result = expression;
        }
        logger.debug("evealuateExpression: returning \"{}\"", result);
        return result;
    }

    public void setEventTypeExpression(String eventTypeExpression) {
        this.eventTypeExpression = eventTypeExpression;
    }

    public void setRegionExpression(String regionExpression) {
        this.regionExpression = regionExpression;
    }

    public void setDataCenterExpression(String dataCenterExpression) {
        this.dataCenterExpression = dataCenterExpression;
    }

    public void setEnvironmentExpression(String environmentExpression) {
        this.environmentExpression = environmentExpression;
    }

    public void setEventTimeStampExpression(String eventTimeStampExpression) {
        this.eventTimeStampExpression = eventTimeStampExpression;
    }

    public void setEventCreatorApplicationNameExpression(String eventCreatorApplicationNameExpression) {
        this.eventCreatorApplicationNameExpression = eventCreatorApplicationNameExpression;
    }

    public void setEventPublisherApplicationNameExpression(String eventPublisherApplicationNameExpression) {
        this.eventPublisherApplicationNameExpression = eventPublisherApplicationNameExpression;
    }

    public void setEventPublisherHostNameExpression(String eventPublisherHostNameExpression) {
        this.eventPublisherHostNameExpression = eventPublisherHostNameExpression;
    }

    public void setEventNamespaceExpression(String eventNamespaceExpression) {
        this.eventNamespaceExpression = eventNamespaceExpression;
    }

    public void setEventSchemaLocationExpression(String eventSchemaLocationExpression) {
        this.eventSchemaLocationExpression = eventSchemaLocationExpression;
    }

    public void setAdditionalJmsProperties(Map<String, String> additionalJmsProperties) {
        logger.debug("setAdditionalJmsProperties: additionalJmsProperties={}", additionalJmsProperties);
        this.additionalJmsProperties = additionalJmsProperties;
    }

    @Override
    public void setMuleContext(MuleContext context) {
        this.muleContext = context;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // All blank properties are collected so one startup failure lists every missing setting,
        // not just the first. additionalJmsProperties is not checked because it is optional.
        StringBuffer buffer = new StringBuffer();

        if (StringUtils.isBlank(eventTypeExpression)) {
            buffer.append("\neventTypeExpression property cannot be blank or null.");
        }
        if (StringUtils.isBlank(regionExpression)) {
            buffer.append("\nregionExpression property cannot be blank or null.");
        }
        if (StringUtils.isBlank(dataCenterExpression)) {
            buffer.append("\ndataCenterExpression property cannot be blank or null.");
        }
        if (StringUtils.isBlank(environmentExpression)) {
            buffer.append("\nenvironmentExpression property cannot be blank or null.");
        }
        if (StringUtils.isBlank(eventNamespaceExpression)) {
            buffer.append("\neventNamespaceExpression property cannot be blank or null.");
        }
        if (StringUtils.isBlank(eventSchemaLocationExpression)) {
            buffer.append("\neventSchemaLocationExpression property cannot be blank or null.");
        }
        if (StringUtils.isBlank(eventTimeStampExpression)) {
            buffer.append("\neventTimeStampExpression property cannot be blank or null.");
        }
        if (StringUtils.isBlank(eventCreatorApplicationNameExpression)) {
            buffer.append("\neventCreatorApplicationNameExpression property cannot be blank or null.");
        }
        if (StringUtils.isBlank(eventPublisherApplicationNameExpression)) {
            buffer.append("\neventPublisherApplicationNameExpression property cannot be blank or null.");
        }
        if (StringUtils.isBlank(eventPublisherHostNameExpression)) {
            buffer.append("\neventPublisherHostNameExpression property cannot be blank or null.");
        }
        // Failing here stops the bean from being created, so transformMessage never runs with a
        // null required expression.
        if (buffer.length() > 0) {
            throw new IllegalArgumentException(buffer.toString());
        }
    }

}
