/*
 * Maps the record's data-source type text to TABLE or QUERY, matching case-insensitively.
 */
package ru.ip.server.datasource;

import ru.ip.server.utils.CommonUtils;

public enum SourceType {
    TABLE("table"),
    QUERY("query");

	String name;

	SourceType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public static SourceType fromString(String impName) {
		// A null or empty name counts as "table"; an unknown name throws.
		impName = CommonUtils.emptySub(impName, TABLE.getName());
		for (SourceType item : SourceType.values()) {
			if (impName.equalsIgnoreCase(item.getName()))
				return item;
		}
		throw new IllegalArgumentException("No DataSourceType with text " + impName + " found");
	}
}
