/*
 * Reads and writes business event transactions and single named field values, keyed by event type
 * and business transaction id.
 */
package com.privomex.mule.eventkeyvaluestore;

public interface BusinessEventTransactionDao {
	public BusinessEventTransaction getBusinessEventTransaction(String eventType, String businessTransactionId);
	public String getExternalFieldValue(String eventType, String businessTransactionId, String externalFieldName);
	public void addBusinessEventTransaction(BusinessEventTransaction transaction);
}
