/*
 * Maps each required event property to the name it has in JMS messages; getPropertyName gives that
 * name, e.g. EVENT_TIMESTAMP gives "EventTimeStamp" with a capital S.
 */
package com.privomex.mule.transport.jms;

/**
 * The JMS properties that every event message carries, with their JMS property names.
 */
public enum RequiredJmsProperties {
	EVENT_TYPE("EventType"),
	REGION("Region"),
	DATA_CENTER("DataCenter"),
	ENVIRONMENT("Environment"),
	EVENT_NAMESPACE("EventNamespace"),
	EVENT_SCHEMA_LOCATION("EventSchemaLocation"),
	EVENT_TIMESTAMP("EventTimeStamp"),
	EVENT_CREATOR_APPLICATION_NAME("EventCreatorApplicationName"),
	EVENT_PUBLISHER_APPLICATION_NAME("EventPublisherApplicationName"),
	EVENT_PUBLISHER_HOST_NAME("EventPublisherHostName");

	/**
	 * Fixed for each constant where it is declared.
	 */
	private final String propertyName;

	private RequiredJmsProperties(String propertyName) {
		this.propertyName = propertyName;
	}

	public String getPropertyName() {
		return propertyName;
	}
}
