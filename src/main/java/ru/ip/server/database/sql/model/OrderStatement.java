/*
 * Base for one ORDER BY term: its SQL text, sorted field and an equality test.
 */
package ru.ip.server.database.sql.model;

public abstract class OrderStatement {

	public abstract String toOrderPart();
	
	public abstract boolean equals(OrderStatement orderStatement);
	
	public abstract String getFieldName();
	
}
