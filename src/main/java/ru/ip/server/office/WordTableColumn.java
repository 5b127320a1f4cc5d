package ru.ip.server.office;

import ru.ip.server.common.SystemDataType;

/**
 * A class for storing data about a table column.
 */
public class WordTableColumn {
	/**
	 * Package-private and non-final, so code in this package can change them after construction.
	 */
	String fieldName;
	SystemDataType fieldType;

	public WordTableColumn(final String fieldName, final SystemDataType fieldType) {
		this.fieldName = fieldName;
		this.fieldType = fieldType;
	}

	public String getFieldName() {
		return this.fieldName;
	}

	public SystemDataType getFieldType() {
		return this.fieldType;
	}
}
