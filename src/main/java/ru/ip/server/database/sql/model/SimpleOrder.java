/*
 * Represents a plain "field direction" ORDER BY term, with ascending as the default direction.
 */
package ru.ip.server.database.sql.model;

public class SimpleOrder extends OrderStatement {

	private final String fieldName;
	private final String direction;
	
	/**
	 * The direction is not checked; whatever string is given is appended after the field.
	 */
	public SimpleOrder(String fieldName, String direction) {
		this.fieldName = fieldName;
		this.direction = direction;
	}
	
	public SimpleOrder(String fieldName) {
		this(fieldName, "asc");
	}
	
	@Override
	public String getFieldName() {
		return fieldName;
	}

	public String getDirection() {
		return direction;
	}

	/**
	 * For example field "created" with direction "desc" renders "created desc".
	 */
	public String toOrderPart() {
		return this.fieldName + " " + this.direction;
	}
	
	/**
	 * Both field and direction compare ignoring case, so "Name ASC" equals "name asc".
	 */
	public boolean equals(OrderStatement orderStatement) {
		if (!(orderStatement instanceof SimpleOrder)) {
			return false;
		} else {
			SimpleOrder simpleOrder = (SimpleOrder) orderStatement;
			return fieldName.equalsIgnoreCase(simpleOrder.getFieldName()) &&
				   direction.equalsIgnoreCase(simpleOrder.getDirection());
		}
	}

	public static SimpleOrder asc(String fieldName) {
		return new SimpleOrder(fieldName, "asc");
	}
	
	public static SimpleOrder desc(String fieldName) {
		return new SimpleOrder(fieldName, "desc");
	}
	
}
