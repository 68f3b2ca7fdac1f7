/*
 * Holds one business transaction of a given event type with its list of named field values, as
 * written and read by the JDBC store.
 */
package com.privomex.mule.eventkeyvaluestore;

import java.util.List;

public class BusinessEventTransaction {
	private String eventType, businessTransactionId;
	/**
	 * Kept as given; the getter hands back this same list reference.
	 */
	private List<BusinessEventTransactionField> fields;
	
	public BusinessEventTransaction(String eventType, String businessTransactionId, List<BusinessEventTransactionField> fields) {
		this.eventType = eventType;
		this.businessTransactionId = businessTransactionId;
		this.fields = fields;
	}
	
	public String getEventType() {
		return eventType;
	}
	
	public String getBusinessTransactionId() {
		return businessTransactionId;
	}
	
	public List<BusinessEventTransactionField> getFields() {
		return fields;
	}
}
