/*
 * Stores each field of a business event transaction as its own row in BUSINESS_EVENT_TRANSACTION,
 * keyed by event type and business transaction id, through the JdbcTemplate that JdbcDaoSupport
 * builds from its configured DataSource. Writing spreads one transaction across several rows;
 * reading gathers the rows for a key back into one transaction, or fetches a single field value by
 * name.
 */
package com.privomex.mule.eventkeyvaluestore;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.support.JdbcDaoSupport;

public class BusinessEventTransactionDaoJdbc extends JdbcDaoSupport implements BusinessEventTransactionDao {
	private static String INSERT_EVENT_TX = 
			"INSERT INTO BUSINESS_EVENT_TRANSACTION " +
			"(EVENT_TYPE, BUSINESS_TRANS_ID, EXTERNAL_FIELD_NAME, EXTERNAL_FIELD_VALUE, TRANSACTION_TIMESTAMP) VALUES " +
			"(?, ?, ?, ?, ?)";
	
	private static String SELECT_EVENT_TX = 
			"SELECT EVENT_TYPE, BUSINESS_TRANS_ID, EXTERNAL_FIELD_NAME, EXTERNAL_FIELD_VALUE, TRANSACTION_TIMESTAMP " +
			"FROM BUSINESS_EVENT_TRANSACTION " +
			"WHERE EVENT_TYPE = ? AND BUSINESS_TRANS_ID = ?";
	
	private static String SELECT_EXT_FIELD_VAL = 
			"SELECT EXTERNAL_FIELD_VALUE " +
			"FROM BUSINESS_EVENT_TRANSACTION " +
			"WHERE EVENT_TYPE = ? AND BUSINESS_TRANS_ID = ? AND EXTERNAL_FIELD_NAME = ?";
	
	@Override
	public void addBusinessEventTransaction(BusinessEventTransaction transaction) {
		Object[] args;
		// One INSERT per field, each its own update call; a transaction with three fields writes
		// three rows that share event type and id.
		for (BusinessEventTransactionField field : transaction.getFields()) {
			args = new Object[] {
					transaction.getEventType(),
					transaction.getBusinessTransactionId(),
					field.getName(),
					field.getValue(),
					field.getTimeStamp()
			};
			
			getJdbcTemplate().update(INSERT_EVENT_TX, args);
		}
	}

	@Override
	public BusinessEventTransaction getBusinessEventTransaction(String eventType, String businessTransactionId) {
		// Event type and id come from the arguments, not the rows; when no rows match, the result
		// still holds an empty field list.
		List<BusinessEventTransactionField> fields = getJdbcTemplate().query(
			SELECT_EVENT_TX,
			new Object[]{ eventType, businessTransactionId },
			new RowMapper(){
				public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
					String name = rs.getString("EXTERNAL_FIELD_NAME");
					String value = rs.getString("EXTERNAL_FIELD_VALUE");
		            Date timestamp = rs.getTimestamp("TRANSACTION_TIMESTAMP");
		            return new BusinessEventTransactionField(name, value, timestamp);
		        }
			}
		);
		return new BusinessEventTransaction(eventType, businessTransactionId, fields);
	}
	
	@Override
	public String getExternalFieldValue(String eventType, String businessTransactionId, String externalFieldName) {
		// Spring's queryForObject throws when no row or more than one row matches, so a field name
		// must be unique for its key.
		return getJdbcTemplate().queryForObject(
				SELECT_EXT_FIELD_VAL, 
				new Object[]{eventType, businessTransactionId, externalFieldName}, 
				String.class);
	}
}
