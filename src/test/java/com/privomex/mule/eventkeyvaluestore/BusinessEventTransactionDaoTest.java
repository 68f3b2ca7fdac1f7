/*
 * Stores one transaction with two timestamped fields through the DAO bean of the running example.
 * It then reads the transaction back by event type and id, and reads one field value directly.
 */
package com.privomex.mule.eventkeyvaluestore;

import static org.junit.Assert.assertEquals;

import com.privomex.mule.ExampleApp;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;

public class BusinessEventTransactionDaoTest {

	@Test
	public void transactionIsStoredAndReadBackWithItsFields() throws Exception {
		BusinessEventTransactionDao dao = (BusinessEventTransactionDao) ExampleApp.start().getRegistry().lookupObject("businessEventTransactionDao");
		Date placed = new Date(1700000000123L);
		Date paid = new Date(1700000360456L);
		dao.addBusinessEventTransaction(new BusinessEventTransaction("OrderPlaced", "tx-1", Arrays.asList(
				new BusinessEventTransactionField("orderId", "o-42", placed),
				new BusinessEventTransactionField("paymentId", "p-7", paid))));

		List<BusinessEventTransactionField> fields = dao.getBusinessEventTransaction("OrderPlaced", "tx-1").getFields();
		assertEquals(2, fields.size());
		// The order of the fields read back is not assumed: the one named orderId is taken as
		// first, wherever it stands.
		BusinessEventTransactionField first = fields.get(0).getName().equals("orderId") ? fields.get(0) : fields.get(1);
		BusinessEventTransactionField second = first == fields.get(0) ? fields.get(1) : fields.get(0);
		assertEquals("o-42", first.getValue());
		// Comparing getTime also checks the milliseconds, here 123 and 456.
		assertEquals(placed.getTime(), first.getTimeStamp().getTime());
		assertEquals("paymentId", second.getName());
		assertEquals("p-7", second.getValue());
		assertEquals(paid.getTime(), second.getTimeStamp().getTime());

		assertEquals("p-7", dao.getExternalFieldValue("OrderPlaced", "tx-1", "paymentId"));
	}
}
