/*
 * Describes an ORDER BY term that ranks a field by a given list of values, leaving the SQL text to
 * SQLUtils.createOrderByCase; its fields are set once in the constructor.
 */
package ru.ip.server.database.sql.model;

import java.util.Collections;
import java.util.List;

import ru.ip.server.common.SystemDataType;
import ru.ip.server.database.sql.SQLUtils;

public class CaseWhenOrder extends OrderStatement {

	private final String fieldName;
	private final List<?> values;
	private final SystemDataType dataType;
	private final boolean nullsFirst;
	
	/**
	 * Defaults nullsFirst to false.
	 */
	public CaseWhenOrder(String fieldName, List<?> values, SystemDataType dataType) {
		this(fieldName, values, dataType, false);
	}
	
	public CaseWhenOrder(String fieldName, List<?> values, SystemDataType dataType, boolean nullsFirst) {
		this.fieldName = fieldName;
		// Read-only view of the caller's list; a null list throws NullPointerException here.
		this.values = Collections.unmodifiableList(values);
		this.dataType = dataType;
		this.nullsFirst = nullsFirst;
	}
	
	@Override
	public String getFieldName() {
		return fieldName;
	}

	public List<?> getValues() {
		return values;
	}

	public SystemDataType getDataType() {
		return dataType;
	}

	public boolean isNullsFirst() {
		return nullsFirst;
	}

	public String toOrderPart() {
		return SQLUtils.createOrderByCase(fieldName, values, dataType, nullsFirst);
	}
	
	/**
	 * Matches any CaseWhenOrder on the same field, ignoring case, whatever its values, data type
	 * or null placement.
	 */
	public boolean equals(OrderStatement orderStatement) {
		if (!(orderStatement instanceof CaseWhenOrder)) {
			return false;
		} else {
			CaseWhenOrder caseWhenOrder = (CaseWhenOrder) orderStatement;
			return fieldName.equalsIgnoreCase(caseWhenOrder.getFieldName());
		}
	}
	
}
