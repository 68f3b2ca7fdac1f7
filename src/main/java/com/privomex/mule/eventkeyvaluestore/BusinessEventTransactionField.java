/*
 * A field name, its value and a timestamp, set in the constructor and read through getters;
 * nothing changes them afterwards.
 */
package com.privomex.mule.eventkeyvaluestore;

import java.util.Date;

public class BusinessEventTransactionField {
	private String name, value;
	private Date timeStamp;

	public BusinessEventTransactionField(String name, String value, Date timeStamp) {
		this.name = name;
		this.value = value;
		this.timeStamp = timeStamp;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public Date getTimeStamp() {
		return timeStamp;
	}
}
