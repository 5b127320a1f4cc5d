/*
 * Immutable holder of a table column's field name, data type and optional number formatting,
 * namely decimal places and thousands separation. The two-argument constructor leaves both
 * formatting values null, so readers must treat null as not given.
 */
package ru.ip.server.office;

import ru.ip.server.common.SystemDataType;

/**
 * A class for storing data about a table column.
 */
public class TableColumnProperties {

	private final String fieldName;
	private final SystemDataType fieldType;
	/**
	 * Null when the column was built without formatting.
	 */
	private final Integer decimalPlaces;
	private final Boolean separateThousands;

	public TableColumnProperties(final String aFieldName,
								 final SystemDataType aFieldType,
								 final Integer aDecimalPlaces,
								 final Boolean aSeparateThousands) {
		this.fieldName = aFieldName;
		this.fieldType = aFieldType;
		this.decimalPlaces = aDecimalPlaces;
		this.separateThousands = aSeparateThousands;
	}

	/**
	 * Used for columns that need no number formatting.
	 */
	public TableColumnProperties(final String aFieldName, final SystemDataType aFieldType) {
		this.fieldName = aFieldName;
		this.fieldType = aFieldType;
		this.decimalPlaces = null;
		this.separateThousands = null;
	}

	public String getFieldName() {
		return fieldName;
	}

	public SystemDataType getFieldType() {
		return fieldType;
	}

	public Integer getDecimalPlaces() {
		return decimalPlaces;
	}

	public Boolean getSeparateThousands() {
		return separateThousands;
	}
}
